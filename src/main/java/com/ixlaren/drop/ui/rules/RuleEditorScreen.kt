/*
 * Drives the editing of a single rule as a chain of full-screen pages, each returning early once
 * shown: the zone drawing page, then a setup form, then the add page, then the archetype picker,
 * and only then the full editor. The draft, archetype, page flags and setup values are remembered
 * keyed on the edited rule's id, so opening another rule resets them. openArch rewrites the
 * draft's trigger, first step, lifetime and cooldown when a different archetype is picked. Both
 * the local save and ruleEditorSave check for a missing field first, then for a stuck-screen risk,
 * and call onSave only after both pass.
 */
package com.ixlaren.drop.ui.rules

import kotlinx.coroutines.CoroutineScope
import com.ixlaren.drop.ui.rules.editor.screenStuckRisk
import com.ixlaren.drop.ui.rules.editor.STUCK_EXEMPT_TYPES
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.DropEffectFile
import androidx.compose.runtime.State
import androidx.compose.foundation.ScrollState
import com.ixlaren.drop.ui.rules.editor.defaultStep
import com.ixlaren.drop.ui.rules.editor.SaveGap
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.Lifetime
import androidx.compose.runtime.MutableState
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.components.AdvancedDisclosure
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSubBar
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.rememberEffectCatalog
import com.ixlaren.drop.ui.rules.editor.ARCH_COPY
import com.ixlaren.drop.ui.rules.editor.AdvancedSection
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.ArchetypePicker
import com.ixlaren.drop.ui.rules.editor.CalledSection
import com.ixlaren.drop.ui.rules.editor.DeleteConfirmSheet
import com.ixlaren.drop.ui.rules.editor.DiscardConfirmSheet
import com.ixlaren.drop.ui.rules.editor.DoSection
import com.ixlaren.drop.ui.rules.editor.EditorActions
import com.ixlaren.drop.ui.rules.editor.LifetimeSection
import com.ixlaren.drop.ui.rules.editor.ModalityBanner
import com.ixlaren.drop.ui.rules.editor.REGION_KINDS
import com.ixlaren.drop.ui.rules.editor.RuleSection
import com.ixlaren.drop.ui.rules.editor.SectionAnchors
import com.ixlaren.drop.ui.rules.editor.StuckScreenSheet
import com.ixlaren.drop.ui.rules.editor.ThenSection
import com.ixlaren.drop.ui.rules.editor.TriggerFields
import com.ixlaren.drop.ui.rules.editor.TriggerSheet
import com.ixlaren.drop.ui.rules.editor.ZonePickerPage
import com.ixlaren.drop.ui.rules.editor.ZoneRequest
import com.ixlaren.drop.ui.rules.editor.ZoneRow
import com.ixlaren.drop.ui.rules.editor.advancedDirty
import com.ixlaren.drop.ui.rules.editor.cooldownOf
import com.ixlaren.drop.ui.rules.editor.defaultTriggerFor
import com.ixlaren.drop.ui.rules.editor.phrasesOrNull
import com.ixlaren.drop.ui.rules.editor.withPhrases
import com.ixlaren.drop.ui.rules.editor.deriveArch
import com.ixlaren.drop.ui.rules.editor.kindKey
import com.ixlaren.drop.ui.rules.editor.lifeModeOf
import com.ixlaren.drop.ui.rules.editor.lifeModesFor
import com.ixlaren.drop.ui.rules.editor.ruleGrammar
import com.ixlaren.drop.ui.rules.editor.saveGap
import com.ixlaren.drop.ui.rules.editor.triggerIcon
import com.ixlaren.drop.ui.rules.editor.triggerLabel
import com.ixlaren.drop.ui.rules.editor.withCooldown
import com.ixlaren.drop.ui.rules.setups.AddRulePage
import com.ixlaren.drop.ui.rules.setups.SetupFormPage
import com.ixlaren.drop.ui.rules.setups.findSetup
import com.ixlaren.drop.ui.rules.setups.freshValues
import com.ixlaren.drop.ui.rules.setups.rememberSetupContext
import java.util.UUID
import kotlin.math.roundToInt
import kotlinx.coroutines.launch

/**
 * Editor for one rule. A new rule opens on the add page (a new manual trigger on the
 * archetype picker); an existing rule opens on its matching setup form if there is one,
 * otherwise on the full editor.
 */
@Composable
fun RuleEditorScreen(
    ruleEdit: Rule?,
    levels: List<Level>,
    effectNames: List<String>,
    setNames: List<String>,
    settings: SettingsRepository.Settings,
    onSave: (Rule) -> Unit,
    onRemove: (() -> Unit)?,
    onClose: () -> Unit,
    onOpenSettings: (String) -> Unit,
    hiddenDoVerbs: Set<String> = emptySet(),
    pickKind: Boolean = false,
    headerName: String? = null,
) {
    val nsfwModel = settings.nsfwModel
    // The baseline that dirty compares against. A new rule gets a fresh random id and no steps;
    // with pickKind it starts as a manual trigger, otherwise as a text trigger with no phrases.
    val original = remember(ruleEdit?.id) {
        ruleEdit ?: Rule(
            id = "rule-${UUID.randomUUID()}",
            trigger = if (pickKind) Trigger.Manual else Trigger.Text(emptyList()),
            steps = emptyList(),
        )
    }
    // Held as MutableState objects as well as delegated vars because openArch writes ruleState,
    // pickerState and pickingState directly.
    val ruleState = remember(ruleEdit?.id) { mutableStateOf(original) }
    var rule by ruleState
    // An existing rule starts with the archetype derived from its content; a new rule starts with
    // none, which forces the picker further down.
    val pickerState = remember(ruleEdit?.id) { mutableStateOf(ruleEdit?.let { deriveArch(it) }) }
    var picker by pickerState
    // True while the archetype picker is showing; a new rule starts on it and an existing rule
    // starts on the editor.
    val pickingState = remember(ruleEdit?.id) { mutableStateOf(ruleEdit == null) }
    var pickingPick by pickingState
    // These flags are remembered without a key, so unlike the draft they are not reset when
    // ruleEdit changes.
    var advancedOpen by remember { mutableStateOf(false) }
    var triggerPick by remember { mutableStateOf(false) }
    var stuckOpen by remember { mutableStateOf(false) }
    // Gaps are only shown once a save has been tried.
    var showGaps by remember { mutableStateOf(false) }
    val scrollState = rememberScrollState()
    // Jump targets for the sections a save gap points at.
    val anchors = remember { SectionAnchors() }
    var removeOpen by remember { mutableStateOf(false) }
    var discard by remember { mutableStateOf(false) }
    // Non-null while the zone drawing page is shown; it carries the name of the zone being edited,
    // if any.
    var zones by remember { mutableStateOf<ZoneRequest?>(null) }
    val scope = rememberCoroutineScope()

    // profile stays null until the repository emits, so every zone and effect-set lookup below
    // falls back to an empty value.
    val profile by AppGraph.profileRepository.profile.collectAsState(null)
    val effects by AppGraph.effectLibrary.effects.collectAsState(initial = emptyList())
    val onlineState by AppGraph.onlineStore.state.collectAsState(null)
    val catalog by rememberEffectCatalog()
    // Without a catalog, the plain effect names are offered instead.
    val pickable = catalog.ifEmpty { effectNames.map { PickableEffect(it, it, picker == Arch.Cover) } }
    val friends by AppGraph.friendsRepository.friends.collectAsState()

    // Lookup tables for ruleGrammar, from effect name to label and from friend user id to friend
    // name; with associate, a duplicate key keeps its last entry.
    val names = remember(pickable, friends) {
        EffectNames(
            pickable.associate { it.name to it.label },
            friends.associate { it.userId to it.name },
        )
    }
    // Class list of the rules' own NSFW model, for image triggers.
    val nsfwClasses = remember(nsfwModel) { NsfwModel.fromPref(nsfwModel).classes }

    val headline = when {
        ruleEdit != null -> "Edit rule"
        pickKind -> "New manual trigger"
        else -> "New rule"
    }
    // headerName wins; otherwise manual triggers are labelled Manual and other rules get no
    // subtitle.
    val subtitle = headerName ?: if (pickKind) "Manual" else null
    // Uses Rule's equals against the baseline; it decides whether closing asks for a discard
    // confirmation first.
    val dirty = rule != original
    val setups = rememberSetupContext(nsfwModel, pickable)
    // Only a brand new non-manual rule begins on the add page; draft tracks whether that page is
    // currently showing.
    val startAdding = !pickKind && ruleEdit == null
    var draft by remember(ruleEdit?.id) { mutableStateOf(startAdding) }
    // Existing non-manual rules are matched to a setup through findSetup; a non-null result routes
    // to the setup form instead of the full editor.
    var setupValues by remember(ruleEdit?.id) {
        mutableStateOf(ruleEdit?.takeIf { !pickKind }?.let { findSetup(it, setups) })
    }

    // Applies a picked archetype to the rule and leaves the picker.
    fun pickArch(picked: Arch) {
        // pickKind is passed as openArch's isNewDraft flag and ruleEdit as its baseline, so a null
        // ruleEdit marks a new rule there.
        openArch(effectNames, setNames, pickKind, ruleEdit, pickerState, ruleState, pickable.map { it.name }, pickingState, picked)
    }

    // Back leaves an open page before it leaves the editor.
    BackHandler {
        // Order matters: the zone page closes first, then the add page closes the whole editor,
        // then the picker. An existing rule's picker returns to the editor, while a new rule's
        // picker returns to the add page. Only the full editor asks for confirmation before
        // dropping a dirty draft.
        when {
            zones != null -> zones = null
            draft -> onClose()
            pickingPick && ruleEdit != null -> pickingPick = false
            pickingPick && startAdding -> draft = true
            dirty -> discard = true
            else -> onClose()
        }
    }

    // Copied into a local because zones is a delegated var, which Kotlin cannot smart cast to
    // non-null.
    val req = zones
    if (req != null) {
        // The existing zone is looked up only when the request names one; a new zone opens with no
        // initial shape.
        val zone = req.name?.let { profile?.zones?.get(it) }
        val otherNames = profile?.zones?.keys ?: emptySet()
        // onUse saves the zone in a coroutine but points the draft at the new name at once,
        // without waiting for the save to finish.
        ZonePickerPage(
            zoneId = req.name,
            initial = zone,
            taken = otherNames,
            onUse = { newName, newZone ->
                scope.launch { AppGraph.profileRepository.saveZone(newName, newZone) }
                rule = rule.copy(zone = newName)
                zones = null
            },
            onCancel = { zones = null },
        )
        return
    }

    // For an existing rule, onBack closes the editor. For a new rule it clears setupValues, and
    // because draft is still true the add page shows again. onAdvanced hands the built rule to the
    // full editor with its archetype re-derived and the picker skipped.
    setupValues?.let { values ->
        SetupFormPage(
            values = values,
            rule = ruleEdit,
            newId = original.id,
            ctx = setups,
            effectFiles = pickable,
            settings = settings,
            levelLabel = headerName,
            onSave = onSave,
            onDelete = onRemove,
            onBack = {
                if (ruleEdit != null) {
                    onClose()
                } else {
                    setupValues = null
                }
            },
            onAdvanced = { built ->
                rule = built
                picker = deriveArch(built)
                setupValues = null
                pickingPick = false
            },
            onOpenSettings = onOpenSettings,
        )
        return
    }

    // Sequence opens the editor on the Set archetype and Advanced on the Cover archetype, both
    // through openArch with the draft flag cleared first.
    if (draft) {
        AddRulePage(
            arch = headerName,
            onBack = onClose,
            onSetup = { setupValues = freshValues(it, setups) },
            onSequence = {
                draft = false
                pickArch(Arch.Set)
            },
            onAdvanced = {
                draft = false
                pickArch(Arch.Cover)
            },
        )
        return
    }

    // Copied to a local so arch is smart cast to non-null once the check below fails.
    val arch = picker
    if (pickingPick || arch == null) {
        ArchetypePicker(
            arch,
            pickKind,
            headline,
            {
                // The picker's back action mirrors the back handler: an existing rule returns to
                // the editor, a new rule to the add page, and anything else closes.
                when {
                    ruleEdit != null -> pickingPick = false
                    startAdding -> draft = true
                    else -> onClose()
                }
            },
            ::pickArch,
        )
        return
    }

    // getValue throws if ARCH_COPY has no entry for the archetype.
    val copy = ARCH_COPY.getValue(arch)
    val kind = rule.trigger.kindKey()
    val cooldown = cooldownOf(rule)
    // A cooldown is kept as the rule's last step.
    val steps = if (cooldown != null) rule.steps.dropLast(1) else rule.steps
    // The step edited by the Do section; it is null when the rule has no steps or holds only a
    // cooldown.
    val step = steps.firstOrNull()
    // Recomputed on every recomposition once showGaps is set, so a banner goes away as soon as its
    // field is filled in.
    val gap = if (showGaps) saveGap(rule, arch) else null

    // Saves the rule unless a gap or a stuck screen needs attention first.
    fun save() {
        // Recomputed rather than reading gap, which stays null until the first save attempt sets
        // showGaps.
        val missing = saveGap(rule, arch)
        if (missing != null) {
            showGaps = true
            // Scrolling is launched in a coroutine because scrollTo is called from inside the
            // scope's launch block.
            scope.launch { anchors.scrollTo(scrollState, missing.section) }
            return
        }
        // Library effects of an exempt type are passed as ways out of a stuck screen, and profile
        // effect sets default to empty before the profile loads.
        if (screenStuckRisk(effects.filter { it.type in STUCK_EXEMPT_TYPES }.map { it.name }.toSet(), rule, profile?.effectSets ?: emptyMap())) {
            // The stuck sheet's confirm action calls onSave anyway, so this only adds a
            // confirmation step.
            stuckOpen = true
            return
        }
        onSave(rule)
    }

    // Replaces only the first step, keeps any later steps and re-appends the cooldown. Passing
    // null drops the first step, so the second one moves up. For example, steps [A, B] with
    // cooldown 30000 and newStep C become withCooldown([C, B], 30000).
    fun setStep(newStep: DoStep?) {
        rule = rule.copy(steps = withCooldown(listOfNotNull(newStep) + steps.drop(1), cooldown))
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FrostSubBar(
            title = headline,
            onClose = {
                if (dirty) {
                    // A dirty draft asks for confirmation through the discard sheet; a clean one
                    // closes at once.
                    discard = true
                } else {
                    onClose()
                }
            },
            subtitle = subtitle,
        )
        // The weight gives the scrolling body all height left under the sub bar; scrollState is
        // shared with save so it can jump to a gap.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(scrollState)
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Tapping the archetype chip reopens the picker.
            Chip(
                text = "${copy.glyph}  ${copy.name}  ›",
                selected = true,
                onClick = { pickingPick = true },
            )
            Spacer(Modifier.weight(1f))
            // Same save path as the bottom action row.
            FrostButton("Save rule", ::save, variant = ButtonVariant.Primary, size = ButtonSize.Small)
        }

        Spacer(Modifier.height(8.dp))
        // A live sentence describing the whole draft, rebuilt from rule, arch and names on every
        // change.
        Banner(
            ruleGrammar(rule, arch, names),
            tone = Tone.Mut,
        )

        // ── When ──
        Column(Modifier.then(anchors.at(RuleSection.When))) {
            SectionLabel("When")
            GapBanner(gap, RuleSection.When)
        }
        // Manual rules have no trigger to pick, so the trigger row, fields and zone row are
        // skipped.
        if (pickKind) {
            Note("Fires when you press it on the Manual tab.")
        } else {
            FrostRow(
                title = "Trigger",
                value = triggerLabel(kind),
                icon = triggerIcon(kind),
                onClick = { triggerPick = true },
            )
            ModalityBanner(rule.trigger, settings, onOpenSettings)
            // Each field edit replaces the whole trigger in the draft.
            TriggerFields(rule.trigger, nsfwClasses) { rule = rule.copy(trigger = it) }
            if (kind in REGION_KINDS) {
                // Zone names are sorted for display; the list is empty until the profile loads.
                val fieldNames = profile?.zones?.keys?.sorted() ?: emptyList()
                // onDraw opens the zone drawing page with the chosen name, which takes over the
                // screen on the next composition.
                ZoneRow(
                    zone = rule.zone, zoneMode = rule.zoneMode, zones = fieldNames, triggerKind = kind,
                    onZone = { rule = rule.copy(zone = it) },
                    onZoneMode = { rule = rule.copy(zoneMode = it) },
                    onDraw = { zones = ZoneRequest(it) },
                )
            }
        }
        // Chance ranges from 0.01 to 1 and is shown as a rounded percent; for example, 0.256 shows
        // as 26%.
        SliderRow("Chance", rule.chance, 0.01f .. 1f, { rule = rule.copy(chance = it) }, hint = if (arch == Arch.Cover) "100% = always cover" else null, format = { "${(it * 100).roundToInt()}%" })

        // ── Do ──
        Column(Modifier.then(anchors.at(RuleSection.Do))) {
            // The two trailing flags tell DoSection whether the trigger is a text trigger and
            // whether its kind is a region kind.
            DoSection(arch, step, pickable, setNames, levels, hiddenDoVerbs, ::setStep, rule.trigger is Trigger.Text, kind in REGION_KINDS)
            GapBanner(gap, RuleSection.Do)
        }
        // Only the first step is editable here.
        if (steps.size > 1) Note(moreStepsNote(steps.size - 1))

        // Hidden only for a Device rule whose step is not a Buttplug step; every other case shows
        // the How long section.
        if (!(arch == Arch.Device && step !is DoStep.Buttplug)) Column(Modifier.then(anchors.at(RuleSection.HowLong))) {
            LifetimeSection(
                lifetime = rule.lifetime,
                modes = lifeModesFor(arch, pickKind, kind, lifeModeOf(rule.lifetime)),
                onChange = { rule = rule.copy(lifetime = it) },
            )
            GapBanner(gap, RuleSection.HowLong)
        }

        // ── Cover rules have no Then section. ──
        if (arch != Arch.Cover) ThenSection(
            cooldownMs = cooldown,
            once = rule.oncePerAppearance,
            kind = kind,
            arch = arch,
            onCooldown = { rule = rule.copy(steps = withCooldown(steps, it)) },
            onOnce = { rule = rule.copy(oncePerAppearance = it) },
        )
        // Blank names and descriptions are stored as null, so clearing a field that started empty
        // leaves the draft equal to the baseline.
        CalledSection(
            name = rule.name,
            description = rule.description,
            titleHint = copy.titleHint,
            onName = { rule = rule.copy(name = it?.ifBlank { null }) },
            onDescription = { rule = rule.copy(description = it?.ifBlank { null }) },
        )

        // AdvancedSection returns a whole new rule that replaces the draft; active reflects
        // advancedDirty for the current archetype.
        AdvancedDisclosure(
            open = advancedOpen,
            onToggle = { advancedOpen = !advancedOpen },
            active = advancedDirty(rule, arch, pickKind),
            content = { AdvancedSection(rule, arch, pickKind) { rule = it } },
        )
        // A delete action is offered only when the caller supplied onRemove.
        EditorActions(
            onCancel = {
                if (dirty) {
                    discard = true
                } else {
                    onClose()
                }
            },
            onDelete = onRemove?.let { { removeOpen = true } },
            onSave = ::save,
        )
        }
    }

    // The trigger is replaced only when a different kind is picked, so choosing the current kind
    // again keeps its fields. hasKey is true only when the online state reports
    // puppyclickerLinked.
    if (triggerPick) TriggerSheet(
        kind = kind,
        arch = arch,
        settings = settings,
        onPick = { if (it != kind) rule = rule.copy(trigger = defaultTriggerFor(it, rule.trigger, nsfwClasses)) },
        onDismiss = { triggerPick = false },
        hasKey = onlineState?.puppyclickerLinked == true,
    )
    // Confirming saves despite the risk; onSave is called with the draft as it stands.
    if (stuckOpen) StuckScreenSheet(onConfirm = { onSave(rule) }, onDismiss = { stuckOpen = false })
    // Also checks onRemove so the sheet can pass it as a non-null confirm action.
    if (removeOpen && onRemove != null) DeleteConfirmSheet(title = "Delete rule", text = "This can't be undone.", onConfirm = onRemove, onDismiss = { removeOpen = false })
    if (discard) DiscardConfirmSheet(onConfirm = onClose, onDismiss = { discard = false })
}

/**
 * Shows the gap's error banner only when the gap targets this section; a null gap or a gap
 * elsewhere shows nothing.
 */
@Composable
private fun GapBanner(gap: SaveGap?, section: RuleSection) {
    val mine = gap?.takeIf { it.section == section } ?: return
    Banner(mine.message, tone = Tone.Err)
}

/**
 * Applies a picked archetype to the draft held in the given states. When the archetype differs
 * from the current one, it builds a matching first step, turns a Cover rule outside the region
 * kinds into a text trigger and re-appends the cooldown. A new rule (null baseline) also gets a
 * default lifetime and cooldown. The picker is always dismissed at the end.
 */
private fun openArch(
    effectNames: List<String>,
    setNames: List<String>,
    isNewDraft: Boolean,
    baseline: Rule?,
    archetype: MutableState<Arch?>,
    draft: MutableState<Rule>,
    effectIds: List<String>,
    leaveGuard: MutableState<Boolean>,
    arch: Arch,
) {
    // Picking the archetype that is already current leaves the draft untouched and only closes the
    // picker.
    if (arch != archetype.value) {
        val cur = draft.value
        // A null baseline means the rule is new, and only new rules get the default lifetime and
        // cooldown further down.
        val toFiring = baseline == null
        // Ignores its archetype argument and yields the first effect id, or an empty string when
        // there are no effects.
        val firstId: (Arch) -> String = { effectIds.firstOrNull().orEmpty() }
        val existing = cur.steps.firstOrNull()
        // The first two archetypes apply an effect, the third opens a shock, the fourth applies an effect set.
        val step: DoStep = when (arch.ordinal) {
            // An existing effect step is kept, so switching between the first two archetypes
            // preserves the chosen effect; otherwise the first effect is applied at region scope.
            0, 1 ->
                existing as? DoStep.ApplyEffect
                    ?: DoStep.ApplyEffect(firstId(arch), Scope.Region)
            2 ->
                // A kept step must be neither an effect nor an effect set; otherwise a default shock replaces it.
                when (existing) {
                    null, is DoStep.ApplyEffect, is DoStep.ApplyEffectSet ->
                        defaultStep("open_shock", effectNames, setNames)
                    else -> existing
                }
            // An existing effect-set step is kept; otherwise defaultStep builds one.
            3 ->
                existing as? DoStep.ApplyEffectSet
                    ?: defaultStep("apply_effect_set", effectNames, setNames)
            else -> throw NoWhenBranchMatchedException()
        }
        // A cover outside the region kinds gets a text trigger, keeping any spoken or heard phrases.
        var trigger = cur.trigger
        val cooldown = cooldownOf(cur)
        if (arch == Arch.Cover && trigger.kindKey() !in REGION_KINDS) {
            trigger = when (trigger) {
                is Trigger.Speech -> Trigger.Text(trigger.phrasesOrNull()!!)
                is Trigger.AudioOut -> Trigger.Text(trigger.phrasesOrNull()!!)
                else -> Trigger.Text(emptyList())
            }
        }
        // An effect step's scope is forced to WholeScreen for Screen and Region for every other
        // archetype; other steps are kept as built. The cooldown taken from the old draft is
        // re-appended.
        var next = cur.copy(
            trigger = trigger,
            steps = withCooldown(if (step is DoStep.ApplyEffect) {
                listOf(step.copy(scope = if (arch == Arch.Screen) Scope.WholeScreen else Scope.Region))
            } else {
                listOf(step)
            }, cooldown),
        )
        // New rules only: when the archetype is not Screen, the rule is not manual and its trigger
        // is a region kind, the lifetime is ConditionEnds(250). Otherwise it is For(10000). The
        // steps are cut to the first one, and the old cooldown is replaced by 30000 for a
        // non-manual Screen rule and dropped otherwise. For example, a new non-manual Screen rule
        // ends with For(10000) and a 30000 cooldown.
        if (toFiring) {
            next = next.copy(
                lifetime = if (arch != Arch.Screen && !isNewDraft && next.trigger.kindKey() in REGION_KINDS) {
                    Lifetime.ConditionEnds(250L)
                } else {
                    Lifetime.For(10_000L)
                },
                steps = withCooldown(listOf(next.steps.first()), if (arch == Arch.Screen && !isNewDraft) 30_000L else null),
            )
        }
        // The draft is written before the archetype so both hold the new choice by the next
        // composition.
        draft.value = next
        archetype.value = arch
    }
    // Runs for every pick, including a repeat of the current archetype.
    leaveGuard.value = false
}

/**
 * Saves the rule editor's draft. A draft with a gap shows the gap and scrolls to its section;
 * a draft that could leave the screen stuck shows the stuck warning instead of saving.
 */
fun ruleEditorSave(
    arch: Arch,
    onSave: (Rule) -> Unit,
    draftState: MutableState<Rule>,
    colliding: State<Profile?>,
    usedVars: State<List<DropEffectFile>>,
    showStuck: MutableState<Boolean>,
    showGap: MutableState<Boolean>,
    secPos: SectionAnchors,
    scope: CoroutineScope,
    scroll: ScrollState,
) {
    // Reads each state once, so both checks below look at the same draft, profile and effect list.
    val draft = draftState.value
    val p = colliding.value
    val used = usedVars.value

    val gap = saveGap(draft, arch)
    // Only a gap that carries a message blocks the save.
    if (gap?.message != null) {
        showGap.value = true
        // Scrolls to the top recorded for the gap's section; if the section has no recorded top
        // yet, the gap is shown without scrolling.
        saveGap(draftState.value, arch)?.section?.let { s -> secPos.tops[s]?.let { y -> scope.launch { scroll.animateScrollTo(y) } } }
        return
    }

    // Only library effects of an exempt type count as a way out of a stuck screen.
    val exempt = used.filter { it.type in STUCK_EXEMPT_TYPES }.map { it.name }.toSet()
    // Before the profile loads, no effect sets are passed to the risk check.
    val stuckRisk = screenStuckRisk(exempt, draft, p?.effectSets ?: emptyMap())
    // A risky draft raises the stuck flag instead of saving, so any later save must come from
    // whatever reacts to showStuck.
    if (stuckRisk) {
        showStuck.value = true
    } else {
        onSave(draft)
    }
}
