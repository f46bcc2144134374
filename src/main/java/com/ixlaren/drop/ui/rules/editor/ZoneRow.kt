/*
 * Composables for the rule editor, plus two plain functions, advancedDirty and saveGap, that read
 * a Rule without drawing anything. The editing sections hold no copy of the rule: each change
 * builds an altered copy with copy(...) and hands it to a callback such as onRule, onStep or
 * onChange, and the caller recomposes with the new value. Only small local UI facts are kept in
 * remember state, such as which menu choice is shown, whether a sheet is open or the text being
 * typed. Zone drawing runs from ZonePickerPage through ZoneCanvas, which turns drags into 0..1
 * fractions of the frame, with handleAt deciding which part of the box a drag grabbed.
 * advancedDirty mirrors the defaults AdvancedSection shows, so the two should change together.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.capture.LastFrame
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.core.model.VarDecl
import com.ixlaren.drop.core.model.Zone
import com.ixlaren.drop.core.model.ZoneMode
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.CheckRow
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.FieldKey
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.FrostSubBar
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.IconButtonVariant
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTitle
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.StackRow
import com.ixlaren.drop.ui.components.TwoUp
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.components.insetRing
import com.ixlaren.drop.ui.effects.EffectCustomiseSheet
import com.ixlaren.drop.ui.effects.EffectIcon
import com.ixlaren.drop.ui.effects.LibraryEffectIcon
import com.ixlaren.drop.ui.effects.effectIconTypeForVerb
import com.ixlaren.drop.ui.rules.StepFields
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType
import java.util.Locale
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonObject

/**
 * Spans the full frame in the same 0..1 fractions of width and height that ZoneCanvas reads and
 * writes.
 */
val WHOLE_SCREEN_ZONE =
    Zone(0f, 0f, 1f, 1f)

@Composable
fun AddStepSheet(
    hiddenDoVerbs: Set<String>,
    onAdd: (VerbSpec) -> Unit,
    onDismiss: () -> Unit,
) {
    // Only verbs flagged inSets are offered here; every category is passed, and VerbColumn skips
    // any category left empty by this filter.
    val verbs = VERBS.filter { it.inSets }
    FrostSheet(onDismiss = onDismiss, title = "Add step") {
        Row {
            // Picking a verb adds it and then closes the sheet, so one pick adds exactly one step.
            VerbColumn(verbs, VerbCategory.entries, hiddenDoVerbs, { onAdd(it); onDismiss() }, onDismiss)
        }
    }
}

@Composable
fun AdvancedSection(
    rule: Rule,
    arch: Arch,
    timeBased: Boolean,
    onRule: (Rule) -> Unit,
) {
    val trigger = rule.trigger
    // kindKey and phrasesOrNull are read once per composition; phrases is null for triggers
    // without phrases, which hides every match control below.
    val kind = trigger.kindKey()
    val phrases = trigger.phrasesOrNull()
    if (phrases != null) {
        val mode = matchModeOf(phrases)
        // The match mode applies to all phrases at once: picking a mode rewrites each phrase with
        // that mode, so mixed modes are flattened on the first change.
        FrostRow(
            title = "Match",
            stacked = true,
            trailing = {
                FrostSelectMenu(
                    values = MatchModeKind.entries,
                    selected = mode,
                    onChange = { picked -> onRule(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { it.copy(mode = picked) }))) }
                )
            }
        )
        // Only Fuzzy and WordLength have an extra setting; other modes show nothing in this block.
        when (mode) {
            MatchModeKind.Fuzzy -> {
                // The threshold is read from the first fuzzy phrase, falling back to 0.8 when none
                // has it, but a change writes it to all phrases.
                val threshold = phrases.firstOrNull { it.mode == MatchModeKind.Fuzzy }?.threshold ?: 0.8f
                // The slider is bounded to 0.5..1 and shown with two decimals, so 0.8 reads as
                // "0.80".
                SliderRow(
                    "Fuzzy threshold",
                    threshold,
                    0.5f..1f,
                    { value -> onRule(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { it.copy(threshold = value) }))) },
                    format = { "%.2f".format(it) }
                )
            }
            MatchModeKind.WordLength -> {
                // The minimum letter count is read from the first WordLength phrase (0 when none)
                // and a change sets minLen on every phrase; the Long from the field is narrowed
                // with toInt.
                FrostRow(
                    title = "Long words",
                    subtitle = "letters or more",
                    trailing = {
                        val letters = phrases.firstOrNull { it.mode == MatchModeKind.WordLength }?.minLen ?: 0
                        SignedNumberField(
                            letters.toLong(),
                            { value -> onRule(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { it.copy(minLen = value.toInt()) }))) },
                            null
                        )
                    }
                )
            }
            else -> {}
        }
        // Case matching is offered only for Contains and Fuzzy; matchCaseOf reports the current
        // value across the phrase list.
        if (mode == MatchModeKind.Contains || mode == MatchModeKind.Fuzzy) {
            FrostRow(
                title = "Match case",
                trailing = {
                    FrostToggle(matchCaseOf(phrases), { on ->
                        onRule(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { it.copy(caseSensitive = on) })))
                    })
                }
            )
        }
        // Whole-word matching is offered only in Contains mode.
        if (mode == MatchModeKind.Contains) {
            FrostRow(
                title = "Whole words",
                trailing = {
                    FrostToggle(matchWholeWordOf(phrases), { on ->
                        onRule(rule.copy(trigger = rule.trigger.withPhrases(phrases.map { it.copy(wholeWord = on) })))
                    })
                }
            )
        }
    }
    val nsfw = trigger as? Trigger.Nsfw
    if (nsfw != null) {
        // Confidence is limited to 0.05..0.95 and shown as a rounded percentage, so 0.5 reads
        // "50%".
        SliderRow(
            "Min confidence",
            nsfw.minConfidence,
            0.05f..0.95f,
            { onRule(rule.copy(trigger = nsfw.copy(minConfidence = it))) },
            format = { "${(it * 100).roundToInt()}%" }
        )
    }
    val colour = trigger as? Trigger.Colour
    if (colour != null) {
        // Coverage runs from 0.001 to 1 and is shown rounded to whole percent, so 0.001 shows as
        // "0%" and 0.02 as "2%".
        SliderRow(
            "How much",
            colour.minCoverage,
            0.001f..1f,
            { onRule(rule.copy(trigger = colour.copy(minCoverage = it))) },
            hint = "% of the zone that must be that colour",
            format = { "${(it * 100).roundToInt()}%" }
        )
    }
    // The fade row is hidden for Arch.Device rules.
    if (arch != Arch.Device) {
        // The stored attack time is bucketed into three choices: 0 ms is Instant, 5000 ms or more
        // is Slow, and anything between, such as 1500 ms, is In.
        val attackMs = rule.envelope.attackMs
        val fade =
            when {
                attackMs == 0L -> Fade.Instant
                attackMs >= 5000L -> Fade.Slow
                else -> Fade.In
            }
        // The picked fade's ordinal is passed to the callback AdvancedSectionLambda1 builds from
        // the rule and onRule; the bucketing above only reads attackMs and never writes it.
        FrostRow(
            title = "Fade",
            trailing = {
                FrostSelectMenu(
                    values = Fade.entries,
                    selected = fade,
                    onChange = { AdvancedSectionLambda1(0, rule, onRule)(it.ordinal) }
                )
            }
        )
    }
    // The tracking switch is shown only for Arch.Cover rules.
    if (arch == Arch.Cover) {
        FrostRow(
            title = "Tracking",
            subtitle = "follow the match as it moves",
            trailing = { FrostToggle(rule.track, { onRule(rule.copy(track = it)) }) }
        )
    }
    // Wait is edited in whole seconds: 1500 ms shows as 1 because of integer division, and
    // entering 0 or a negative number stores null rather than 0, e.g. 3 gives 3000 ms and -2 gives
    // null.
    FrostRow(
        title = "Wait",
        subtitle = if (timeBased) "seconds before firing" else "seconds after the match before firing",
        trailing = {
            SignedNumberField(
                (rule.waitMs ?: 0L) / 1000,
                { seconds -> onRule(rule.copy(waitMs = (seconds * 1000).takeIf { it > 0L })) },
                null
            )
        }
    )
    // Level up is offered only for trigger kinds in RECOUNT_KINDS and never for time-based rules;
    // the subtitle wording depends on whether the kind is also in VOICE_KINDS.
    if (!timeBased && kind in RECOUNT_KINDS) {
        // levelUp is derived from recountMs, not stored separately, so clearing the interval below
        // also turns the switch off.
        val levelUp = (rule.recountMs ?: 0L) > 0L
        FrostRow(
            title = "Level up",
            subtitle =
                if (kind in VOICE_KINDS) {
                    "keep counting while it goes on being said"
                } else {
                    "keep counting while it stays on"
                },
            trailing = {
                FrostToggle(levelUp, { on ->
                    onRule(rule.copy(recountMs = if (on) DEFAULT_RECOUNT_MS else null))
                })
            }
        )
        if (levelUp) {
            // The interval uses the same whole-second rule as Wait: 0 or less stores null, which
            // hides this row on the next composition.
            FrostRow(
                title = "seconds between counts",
                trailing = {
                    SignedNumberField(
                        (rule.recountMs ?: 0L) / 1000,
                        { seconds -> onRule(rule.copy(recountMs = (seconds * 1000).takeIf { it > 0L })) },
                        null
                    )
                }
            )
        }
    }
    // The exclusive switch is hidden for time-based rules and for the "level_entered" kind.
    if (!timeBased && kind != "level_entered") {
        FrostRow(
            title = "Fires at",
            trailing = { FrostToggle(rule.exclusive, { onRule(rule.copy(exclusive = it)) }) }
        )
    }
}

@Composable
fun ArchetypePicker(
    selected: Arch?,
    hideCover: Boolean,
    title: String,
    onBack: () -> Unit,
    onContinue: (Arch) -> Unit,
) {
    // With hideCover set, Arch.Cover is dropped; options keeps Arch's declaration order.
    val options = Arch.entries.filter { !(hideCover && it == Arch.Cover) }
    // The choice starts at selected, or the first option, and is remembered once, so a later
    // change to selected does not move it.
    var picked by remember { mutableStateOf(selected ?: options.first()) }
    Column(Modifier.fillMaxSize()) {
        FrostSubBar(title = title, onBack = onBack)
        Column(Modifier.padding(horizontal = 16.dp).navigationBarsPadding()) {
            Text(
                "What should this rule be?",
                Modifier.padding(top = 14.dp, bottom = 12.dp),
                color = DropColors.Tx,
                style = FrostSans.styles.pageTitle
            )
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Options are laid out two per row; with an odd count the last row holds a single
                // tile.
                for (pair in options.chunked(2)) {
                    // IntrinsicSize.Min height lets both tiles in a row take the height of the
                    // taller one.
                    TwoUp(Modifier.height(IntrinsicSize.Min)) {
                        for (arch in pair) {
                            ArchetypeTile(arch = arch, selected = arch == picked, onClick = { picked = arch })
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            FrostButton(
                "Continue",
                { onContinue(picked) },
                variant = ButtonVariant.Primary,
                size = ButtonSize.Big,
                enabled = true
            )
        }
    }
}

@Composable
fun CalledSection(
    name: String?,
    description: String?,
    titleHint: String,
    onName: (String?) -> Unit,
    onDescription: (String?) -> Unit,
) {
    SectionLabel("Called", action = "optional")
    FrostInput(
        value = name ?: "",
        onValueChange = { onName(it.ifBlank { null }) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = titleHint
    )
    Spacer(Modifier.height(8.dp))
    FrostInput(
        value = description ?: "",
        onValueChange = { onDescription(it.ifBlank { null }) },
        modifier = Modifier.fillMaxWidth(),
        placeholder = "what this one is for"
    )
}

@Composable
fun FlowRowScope.CenteredKey(key: String) {
    // Vertically centres the key within its flow row line.
    FieldKey(key, Modifier.align(Alignment.CenterVertically))
}

@Composable
fun DeleteConfirmSheet(
    title: String?,
    text: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Confirmation sheet drawn in the danger style with "Delete" as the confirm label.
    CenterSheet(title, text, "Delete", onConfirm, onDismiss, danger = true)
}

@Composable
fun DiscardConfirmSheet(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Fixed wording; confirming leaves the choice of what to discard to onConfirm.
    CenterSheet("Discard changes", "Close without saving?", "Discard", onConfirm, onDismiss, danger = true)
}

@Composable
fun EditorActions(
    onCancel: () -> Unit,
    onDelete: (() -> Unit)?,
    onSave: () -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 24.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        FrostButton("Cancel", onCancel, variant = ButtonVariant.Ghost)
        // The delete button appears only when a delete callback is given, so a caller can hide it
        // for a rule that isn't saved yet.
        if (onDelete != null) {
            FrostIconButton(FrostIcons.trash, "Delete rule", onDelete, variant = IconButtonVariant.Danger)
        }
        // Save takes the remaining row width after Cancel and the optional delete button.
        FrostButton("Save rule", onSave, Modifier.weight(1f), variant = ButtonVariant.Primary)
    }
}

/** A corner grip on the zone box. */
@Composable
fun Handle(modifier: Modifier) {
    // A filled 10 dp circle; ZoneCanvas places four of these at the box corners.
    Box(modifier.size(10.dp).clip(CircleShape).background(DropColors.Tx))
}

@Composable
fun LifetimeSection(
    lifetime: Lifetime,
    modes: List<LifeMode>,
    onChange: (Lifetime) -> Unit,
) {
    // A lifetime that lifeModeOf cannot classify is shown as Keep; if the mode isn't among modes,
    // indexOf gives -1 and coerceAtLeast selects the first segment instead.
    val mode = lifeModeOf(lifetime) ?: LifeMode.Keep
    SectionLabel("How long")
    // Segment labels come from LIFE_LABELS with getValue, which throws if a mode in modes has no
    // label.
    Seg(
        modes.map { LIFE_LABELS.getValue(it) },
        modes.indexOf(mode).coerceAtLeast(0),
        lifeModePicked(onChange, modes, lifetime),
        Modifier.fillMaxWidth(),
        fill = true
    )
    when (lifetime) {
        is Lifetime.For -> {
            // Snap the stored duration to the nearest rung of the ladder.
            var nearest = 0
            // Linear scan for the rung with the smallest absolute distance to the stored duration;
            // on a tie the earlier rung wins because only a strictly smaller distance replaces it.
            var best = Long.MAX_VALUE
            // For example, with rungs at 60000 and 300000 ms, a stored 100000 ms is 40000 away
            // from the first and 200000 from the second, so the slider sits on the first rung.
            SPAN_LADDER.forEachIndexed { index, (ms, _) ->
                val distance = abs(ms - lifetime.durationMs)
                if (distance < best) {
                    nearest = index
                    best = distance
                }
            }
            // The slider moves over rung indexes, not milliseconds; N rungs have N-2 positions
            // between the two ends, which is what steps is given, and a move stores the rung's
            // exact duration.
            SliderRow(
                "Duration",
                nearest.toFloat(),
                0f..(SPAN_LADDER.size - 1).toFloat(),
                { onChange(Lifetime.For(SPAN_LADDER[it.roundToInt()].first)) },
                format = { SPAN_LADDER[it.roundToInt()].second },
                steps = SPAN_LADDER.size - 2
            )
        }
        is Lifetime.MantraSpoken -> {
            StackRow("Mantra") {
                // Edits only the pattern inside the existing phrase, keeping its other settings.
                FrostInput(
                    value = lifetime.phrase.pattern,
                    onValueChange = { onChange(lifetime.copy(phrase = lifetime.phrase.copy(pattern = it))) },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            FrostRow(
                title = "Display mantra prompt",
                trailing = { FrostToggle(lifetime.prompt, { onChange(lifetime.copy(prompt = it)) }) }
            )
        }
        else -> {}
    }
}

/** Warns when the detector a trigger relies on is switched off, with a way to its settings page. */
@Composable
fun ModalityBanner(
    trigger: Trigger,
    settings: SettingsRepository.Settings,
    onOpenSettings: (String) -> Unit,
) {
    // Each branch returns early, drawing nothing, when the needed setting is on; otherwise it
    // yields the message and a settings path.
    val (message, path) =
        when {
            // The checks are tried in order and the first matching trigger type decides; any
            // trigger not listed returns without a banner.
            trigger is Trigger.Text ->
                if (settings.textEnabled) return
                else "Text detection is off." to listOf("detection", "dettext")
            trigger is Trigger.Nsfw ->
                if (settings.nsfwEnabled) return
                else "NSFW detection is off." to listOf("detection", "detvisual")
            // Colour triggers are gated on nsfwEnabled, the same flag as NSFW triggers, with their
            // own message.
            trigger is Trigger.Colour ->
                if (settings.nsfwEnabled) return
                else "Visual detection is off." to listOf("detection", "detvisual")
            trigger is Trigger.Speech ->
                if (settings.speechEnabled) return
                else "Speech detection is off." to listOf("detection", "detaudio")
            trigger is Trigger.AudioOut ->
                if (settings.audioOutEnabled) return
                else "System audio detection is off." to listOf("detection", "detaudio")
            // Blink is compared with ==, unlike the is checks above it.
            trigger == Trigger.Blink ->
                if (settings.blinkEnabled) return
                else "Blink detection is off." to listOf("detection", "detfacial")
            // Heart rate has a one-element path, so its button opens "detection" itself.
            trigger is Trigger.HeartRate ->
                if (settings.heartRateEnabled) return
                else "Heart rate input is off." to listOf("detection")
            else -> return
        }
    Banner(message, action = {
        FrostButton(
            "Open settings",
            { onOpenSettings(path.last()) },
            variant = ButtonVariant.Secondary,
            size = ButtonSize.Small
        )
    })
}

@Composable
fun NotifyStepFields(
    step: DoStep.SendNotification,
    onStep: (DoStep) -> Unit,
) {
    val friendsRepository = AppGraph.friendsRepository
    // The friend list is collected as state, so the options below update once the refresh
    // finishes.
    val friends by friendsRepository.friends.collectAsState()
    // A refresh is started once when this composable first enters composition, keyed on Unit.
    LaunchedEffect(Unit) { AppGraph.friendsRepository.refresh() }
    // Only friends with allowTrigger are offered, recomputed when the list changes.
    val controllers = remember(friends) { friends.filter { it.allowTrigger } }
    // The segment starts on "Specific" only if the step already names recipients; it is remembered
    // once and not re-derived from step.to.
    var specific by remember { mutableStateOf(step.to.isNotEmpty()) }
    DropTextField(step.text, { onStep(step.copy(text = it)) }, label = "Text")
    Spacer(Modifier.height(12.dp))
    Column(Modifier.fillMaxWidth()) {
        Text("To", color = DropColors.Mut, style = FrostSans.styles.note)
        Spacer(Modifier.height(5.dp))
        Seg(
            listOf("All controllers", "Specific controllers"),
            if (specific) 1 else 0,
            {
                // Switching to Specific leaves to unchanged (empty until ticked); switching back
                // to All clears the list.
                specific = it == 1
                if (it == 0) onStep(step.copy(to = emptyList()))
            },
            fill = true
        )
    }
    if (specific) {
        Column(Modifier.padding(top = 4.dp)) {
            // Saved ids that are no longer controllers stay listed, so they can be unticked.
            val known = controllers.map { it.userId to it.name }
            val knownIds = known.map { it.first }.toSet()
            // Ids are kept in order: current controllers first, then saved ids no longer among
            // them, each listed once with the label "Removed".
            val options = known + step.to.filter { it !in knownIds }.distinct().map { it to "Removed" }
            options.forEachIndexed { index, (id, label) ->
                CheckRow(
                    label,
                    id in step.to,
                    { on -> onStep(step.copy(to = if (on) step.to + id else step.to - id)) },
                    first = index == 0
                )
            }
        }
    }
    FrostRow(
        title = "Push notification",
        trailing = { FrostToggle(step.push, { onStep(step.copy(push = it)) }) }
    )
}

@Composable
fun SequenceStepCard(
    index: Int,
    step: DoStep,
    count: Int,
    effectNames: List<String>,
    setNames: List<String>,
    levels: List<Level>,
    warnUntilOff: Boolean,
    onStep: (DoStep) -> Unit,
    siblings: List<DoStep>,
    nsfwClasses: List<String>,
    vars: Map<String, VarDecl>,
    onMove: (Int) -> Unit,
    onRemove: () -> Unit,
    onOpenPage: () -> Unit,
) {
    // spec supplies the label, desktop flag and tag used to decide how the step is edited.
    val spec = step.spec()
    val after = step.start == StartMode.AfterPrevious
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (index == 0) Modifier else Modifier.hairlineTop())
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier.size(22.dp).clip(FrostRadius.Rs).background(DropColors.Lift2),
            contentAlignment = Alignment.Center
        ) {
            // Shows a 1-based number, so index 0 reads "1".
            Text("${index + 1}", color = DropColors.Mut, style = FrostType.mono)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                StepIcon(step, Modifier.size(20.dp))
                Text(
                    spec.label,
                    Modifier.weight(1f),
                    color = DropColors.Tx,
                    style = FrostSans.styles.body.copy(fontWeight = FontWeight.SemiBold)
                )
                // The first step has nothing before it, so only later steps get the with/after
                // choice.
                if (index > 0) {
                    Seg(
                        listOf("\u2225 with", "\u2192 after"),
                        if (after) 1 else 0,
                        {
                            // The segment maps index 1 to AfterPrevious and 0 to WithPrevious.
                            onStep(
                                step.withStart(if (it == 1) StartMode.AfterPrevious else StartMode.WithPrevious)
                            )
                        }
                    )
                }
            }
            if (index > 0) {
                Text(
                    if (after) {
                        "starts once everything above has finished"
                    } else {
                        "starts at the same moment as the step above"
                    },
                    color = DropColors.Mut,
                    style = FrostSans.styles.note
                )
            }
            if (spec.desktopOnly) {
                Text("runs on desktop", color = DropColors.Mut, style = FrostSans.styles.note)
            }
            // Verbs in PAGED_VERBS are edited on their own page via onOpenPage instead of inline
            // fields.
            if (spec.tag in PAGED_VERBS) {
                FieldFlow {
                    FrostButton("edit\u2026", onOpenPage, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
                }
            } else {
                // Inline editing also gets the sibling steps, NSFW classes and variables, which
                // SequenceStepPage does not pass.
                StepFields(
                    step,
                    onStep,
                    effectNames,
                    setNames,
                    levels,
                    siblings = siblings,
                    nsfwClasses = nsfwClasses,
                    vars = vars
                )
            }
            if (warnUntilOff) {
                Note(
                    "if the rule that fires this sequence is \u201cuntil off\u201d, the steps after the next \u201c\u2192 after\u201d will never run."
                )
            }
        }
        Column {
            // Move buttons pass -1 or 1 to onMove and are disabled at the ends of the list, so a
            // move never leaves the range 0 until count-1.
            FrostIconButton(FrostIcons.up, "Move up", { onMove(-1) }, enabled = index > 0)
            FrostIconButton(FrostIcons.down, "Move down", { onMove(1) }, enabled = index < count - 1)
            FrostIconButton(FrostIcons.x, "Remove step", onRemove)
        }
    }
}

@Composable
fun SequenceStepPage(
    index: Int,
    step: DoStep,
    effectNames: List<String>,
    setNames: List<String>,
    levels: List<Level>,
    onStep: (DoStep) -> Unit,
    onDone: () -> Unit,
    vars: Map<String, VarDecl>,
) {
    Column(Modifier.fillMaxWidth()) {
        // Heading uses ROOT-locale uppercase so the label casing doesn't change with the device
        // language.
        Text(
            "STEP ${index + 1}  \u00b7  ${step.spec().label.uppercase(Locale.ROOT)}",
            Modifier.padding(top = 14.dp, bottom = 9.dp),
            color = DropColors.Mut,
            style = FrostType.sectionLabel.copy(fontSize = 11.sp)
        )
        StepFields(step, onStep, effectNames, setNames, levels, vars = vars)
        Row(
            Modifier.fillMaxWidth().padding(top = 14.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Both buttons call onDone; they differ only in look.
            FrostButton("Back to steps", onDone, variant = ButtonVariant.Ghost)
            FrostButton("Done", onDone, Modifier.weight(1f), variant = ButtonVariant.Primary)
        }
    }
}

@Composable
fun SignedNumberField(
    value: Long,
    onChange: (Long) -> Unit,
    suffix: String?,
    width: Dp = 64.dp,
) {
    // The text is re-seeded whenever value changes from outside, but while typing it keeps
    // whatever was entered.
    var text by remember(value) { mutableStateOf(value.toString()) }
    NumberField(
        text,
        {
            text = it
            // Only text that parses as a Long is reported, so an empty field, a lone "-" or other
            // partial input stays on screen without calling onChange.
            it.toLongOrNull()?.let(onChange)
        },
        suffix = suffix,
        width = width
    )
}

@Composable
fun StepIcon(step: DoStep, modifier: Modifier) {
    // Effect steps show the icon of the named library effect; every other step uses the verb's
    // icon.
    if (step is DoStep.ApplyEffect) {
        LibraryEffectIcon(step.effect, modifier)
    } else {
        VerbIcon(step.spec(), modifier)
    }
}

@Composable
fun StepLookControl(
    step: DoStep.ApplyEffect,
    onStep: (DoStep) -> Unit,
    base: JsonObject? = null,
    custom: Boolean? = null,
) {
    var editing by remember { mutableStateOf(false) }
    // An explicit custom wins; otherwise the look counts as custom when a style is set and differs
    // from base, so a style equal to base reads as "as set up".
    val isCustom = custom ?: (step.style != null && step.style != base)
    Seg(
        listOf("as set up", "custom\u2026"),
        if (isCustom) 1 else 0,
        {
            // "as set up" clears the style at once; "custom…" only opens the sheet and changes
            // nothing until it saves.
            if (it == 0) onStep(step.copy(style = null)) else editing = true
        }
    )
    if (isCustom) {
        FrostButton("edit\u2026", { editing = true }, variant = ButtonVariant.Secondary, size = ButtonSize.Small)
    }
    if (editing) {
        // Saving stores the returned style and closes the sheet; dismissing closes it with the
        // step unchanged.
        EffectCustomiseSheet(
            step.effect,
            step.style,
            {
                onStep(step.copy(style = it))
                editing = false
            },
            { editing = false },
            base?.let {
                {
                    onStep(step.copy(style = it))
                    editing = false
                }
            }
        )
    }
}

@Composable
fun StuckScreenSheet(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Danger-styled confirm sheet with a warning icon and a custom dismiss label.
    CenterSheet(
        "This rule might stop you using your phone",
        "It covers the whole screen until turned off, and nothing in this profile turns it off. Back and home still work under the overlay, but you may not see them.\n\nWe can't tell whether the overlay is see-through.",
        "Yes, save it",
        onConfirm,
        onDismiss,
        icon = FrostIcons.warning,
        dismissLabel = "No, go back",
        danger = true
    )
}

@Composable
fun ThenSection(
    cooldownMs: Long?,
    once: Boolean,
    kind: String,
    arch: Arch,
    onCooldown: (Long?) -> Unit,
    onOnce: (Boolean) -> Unit,
) {
    // A null cooldown is matched as 0 ms; preset is -1 when no preset has exactly this value.
    val preset = COOLDOWN_PRESETS.indexOfFirst { it.first == (cooldownMs ?: 0L) }
    // Custom mode is decided from the value once and then kept locally.
    var custom by remember { mutableStateOf(preset < 0) }
    SectionLabel("Then")
    FrostRow(
        title = "Cooldown",
        trailing = {
            val labels = COOLDOWN_PRESETS.map { it.second } + "custom"
            FrostSelectMenu(
                values = labels,
                selected = if (custom || preset < 0) "custom" else labels[preset],
                onChange = { picked ->
                    val chosen = COOLDOWN_PRESETS.firstOrNull { it.second == picked }
                    custom = chosen == null
                    if (chosen != null) onCooldown(chosen.first)
                }
            )
        }
    )
    if (custom) {
        // Seconds use the same rule as the other fields: 0 or less stores null, e.g. 30 gives
        // 30000 ms.
        FrostRow(
            title = "seconds",
            trailing = {
                SignedNumberField(
                    (cooldownMs ?: 0L) / 1000,
                    { seconds -> onCooldown((seconds * 1000).takeIf { it > 0L }) },
                    null
                )
            }
        )
    }
    // The repeat switch is shown only for kinds in DEBOUNCE_KINDS, worded for voice kinds when the
    // kind is also in VOICE_KINDS.
    if (kind in DEBOUNCE_KINDS) {
        FrostRow(
            title = "Repeat",
            subtitle =
                if (kind in VOICE_KINDS) {
                    "at most once until it stops being said"
                } else {
                    "at most once per appearance"
                },
            trailing = { FrostToggle(once, onOnce) }
        )
    }
    if (arch == Arch.Device) {
        Note("the global re-trigger gap is in Settings \u2192 Integrations \u2192 OpenShock.")
    }
}

@Composable
fun RowScope.VerbColumn(
    verbs: List<VerbSpec>,
    categories: List<VerbCategory>,
    hidden: Set<String>,
    onPick: (VerbSpec) -> Unit,
    onDismiss: () -> Unit,
) {
    Column(Modifier.weight(1f)) {
        for (category in categories) {
            // Categories are shown in the order given, and a category with no matching verbs gets
            // no title.
            val inCategory = verbs.filter { it.category == category }
            if (inCategory.isNotEmpty()) {
                MenuTitle(category.name)
                for (spec in inCategory) {
                    // Hidden and desktop-only verbs stay pickable but are dimmed.
                    val dimmed = spec.tag in hidden || spec.desktopOnly
                    MenuRow(
                        MenuItem(spec.label, { onPick(spec) }, trailing = if (spec.desktopOnly) "desktop" else null),
                        onDismiss,
                        if (dimmed) Modifier.alpha(0.5f) else Modifier
                    )
                }
            }
        }
    }
}

@Composable
fun VerbIcon(verb: VerbSpec, modifier: Modifier) {
    // The icon type is looked up from the verb's tag and may be null.
    val iconType = effectIconTypeForVerb(verb.tag)
    when {
        // Notifications get the bell icon, checked before any effect icon.
        verb.tag == "send_notification" ->
            Icon(FrostIcons.bell, null, modifier.size(20.dp), tint = DropColors.AccHi)
        // Verbs without an effect icon type show their glyph as text; apply_effect is excluded so
        // it falls through to EffectIcon.
        iconType == null && verb.tag != "apply_effect" ->
            Text(
                verb.glyph,
                modifier,
                color = DropColors.Mut,
                textAlign = TextAlign.Center,
                style = FrostSans.styles.body
            )
        else -> EffectIcon(modifier = modifier, type = iconType)
    }
}

/**
 * Which part of [zone] sits under [point]: 0..3 for the top-left, top-right, bottom-left and
 * bottom-right corners, 4 for the inside, null for none.
 */
private fun handleAt(zone: Zone, size: Size, point: Offset, slop: Float): Int? {
    // Distance is checked separately on each axis, so "near" means inside a square of side 2×slop
    // around the corner.
    fun near(a: Float, b: Float, slop: Float): Boolean = abs(a - b) <= slop
    // Zone fractions are turned into pixels of the canvas size before comparing with the touch
    // point.
    val left = zone.x * size.width
    val top = zone.y * size.height
    val right = left + zone.w * size.width
    val bottom = top + zone.h * size.height
    return when {
        // Corners are tested before the inside and in this order, so for a box smaller than the
        // slop the top-left corner wins; e.g. canvas 1000×2000, zone x 0.1 y 0.1, slop 20 px gives
        // top-left at (100, 200), and a touch at (110, 205) returns 0.
        near(point.x, left, slop) && near(point.y, top, slop) -> 0
        near(point.x, right, slop) && near(point.y, top, slop) -> 1
        near(point.x, left, slop) && near(point.y, bottom, slop) -> 2
        near(point.x, right, slop) && near(point.y, bottom, slop) -> 3
        // The inside test includes the edges; a point just outside the box but within slop of a
        // corner was already caught above.
        point.x in left..right && point.y in top..bottom -> 4
        else -> null
    }
}

/** The captured frame with the zone drawn over it; dragging the corners resizes, dragging inside moves. */
@Composable
fun ZoneCanvas(
    aspect: Float,
    zone: Zone?,
    onZone: (Zone) -> Unit,
    content: @Composable () -> Unit,
) {
    // Pixel size of the canvas, updated on every layout change and used to convert between pixels
    // and zone fractions.
    var size by remember { mutableStateOf(Size.Zero) }
    // Which part the current drag holds, using handleAt's numbering, or null between drags.
    var grabbed by remember { mutableStateOf<Int?>(null) }
    // Lets the gesture read the newest zone at drag start without restarting the pointer input
    // each time the zone changes.
    val latestZone by rememberUpdatedState(zone)
    val density = LocalDensity.current
    Box(
        Modifier
            .fillMaxWidth()
            .aspectRatio(aspect)
            .clip(FrostRadius.Rm)
            .background(DropColors.Stage)
            .onSizeChanged { size = it.toSize() }
            .pointerInput(size) {
                // A 20 dp grab distance converted to pixels for this density.
                val slop = with(density) { 20.dp.toPx() }
                // The drag applies its deltas to this local copy rather than to zone, since the
                // caller's updated zone only arrives on recomposition.
                var working: Zone? = null

                // Builds a zone from two opposite edges in any order and clamps each to 0..1, so
                // dragging a corner past the opposite side flips the box instead of giving a
                // negative size.
                fun box(l: Float, t: Float, r: Float, b: Float): Zone {
                    val x0 = min(l, r).coerceIn(0f, 1f)
                    val y0 = min(t, b).coerceIn(0f, 1f)
                    val x1 = max(l, r).coerceIn(0f, 1f)
                    val y1 = max(t, b).coerceIn(0f, 1f)
                    // For example l 0.3, r 0.15, t 0.2, b 0.4 gives x 0.15, y 0.2, w 0.15, h 0.2.
                    return Zone(x0, y0, x1 - x0, y1 - y0)
                }

                // detectDragGestures gives each move as a pixel delta since the last event; the
                // deltas are added to working, so the zone follows the finger.
                detectDragGestures(
                    onDragStart = { start ->
                        val current = latestZone
                        working = current
                        grabbed = current?.let { handleAt(it, size, start, slop) }
                        if (grabbed == null) {
                            // Starting outside the box draws a new one from this point.
                            grabbed = 3
                            // The new box starts with zero size at the touch point and the
                            // bottom-right corner grabbed, so dragging grows it from there.
                            onZone(Zone(start.x / size.width, start.y / size.height, 0f, 0f).also { working = it })
                        }
                    },
                    onDragEnd = { grabbed = null },
                    onDragCancel = { grabbed = null },
                    onDrag = { change, amount ->
                        change.consume()
                        val current = working
                        if (current != null && size.width > 0f && size.height > 0f) {
                            // Pixel deltas become fractions, e.g. 50 px on a 1000 px wide canvas
                            // is dx 0.05.
                            val dx = amount.x / size.width
                            val dy = amount.y / size.height
                            val right = current.x + current.w
                            val bottom = current.y + current.h
                            val moved =
                                when (grabbed) {
                                    // Each corner moves its own two edges and keeps the opposite
                                    // two fixed.
                                    0 -> box(current.x + dx, current.y + dy, right, bottom)
                                    1 -> box(current.x, current.y + dy, right + dx, bottom)
                                    2 -> box(current.x + dx, current.y, right, bottom + dy)
                                    3 -> box(current.x, current.y, right + dx, bottom + dy)
                                    // Moving keeps the size and clamps the origin to 0..1-w and
                                    // 0..1-h so the whole box stays on the frame.
                                    4 ->
                                        Zone(
                                            (current.x + dx).coerceIn(0f, 1f - current.w),
                                            (current.y + dy).coerceIn(0f, 1f - current.h),
                                            current.w,
                                            current.h
                                        )
                                    else -> null
                                }
                            if (moved != null) {
                                // The moved zone becomes the base for the next delta and is
                                // reported right away.
                                working = moved
                                onZone(moved)
                            }
                        }
                    }
                )
            }
    ) {
        content()
        // The overlay is drawn only once a size is known and a zone exists; its pixel position and
        // size are converted to dp for offset and size.
        if (zone != null && size.width > 0f) {
            Box(
                Modifier
                    .offset(
                        with(density) { (size.width * zone.x).toDp() },
                        with(density) { (size.height * zone.y).toDp() }
                    )
                    .size(
                        with(density) { (size.width * zone.w).toDp() },
                        with(density) { (size.height * zone.h).toDp() }
                    )
                    .background(DropColors.AccSoft)
                    .insetRing(DropColors.Acc, FrostRadius.Rs, 1.5.dp)
            ) {
                // The grips mark the four corners handleAt recognises; they are drawn only, the
                // hit test is done by handleAt.
                Handle(Modifier.align(Alignment.TopStart))
                Handle(Modifier.align(Alignment.TopEnd))
                Handle(Modifier.align(Alignment.BottomStart))
                Handle(Modifier.align(Alignment.BottomEnd))
            }
        }
    }
}

/** Draws or adjusts a named zone on the last captured frame. */
@Composable
fun ZonePickerPage(
    zoneId: String?,
    initial: Zone?,
    taken: Set<String>,
    onUse: (String, Zone) -> Unit,
    onCancel: () -> Unit,
) {
    // The last captured frame, which may still be null.
    val latest by LastFrame.snapshot.collectAsState()
    // The zone and name start from the arguments and are remembered once, so later changes to
    // initial or zoneId do not reset them.
    var zone by remember { mutableStateOf(initial) }
    var name by remember { mutableStateOf(zoneId ?: "") }
    var error by remember { mutableStateOf<String?>(null) }
    val trimmedName = name.trim()
    val current = zone
    // A box too thin to see can't be used.
    val canUse = current != null && current.w >= 0.002f && current.h >= 0.002f

    Column(Modifier.fillMaxSize()) {
        FrostSubBar(
            title =
                if (zoneId !=
                    null
                ) {
                    "Adjust “$zoneId”"
                } else {
                    "Drag a box on your screen"
                },
            onBack = onCancel,
            trailing = "Zone"
        )

        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp)
                    .navigationBarsPadding()
        ) {
            val frame = latest
            if (frame == null) {
                EmptyState(
                    icon = FrostIcons.capture,
                    body = "no frame captured yet. turn Sub Control on, or check Settings → Capture."
                )
            } else {
                // Aspect from the actual bitmap, not the frame's reported screen size.
                val aspect = frame.bitmap.width.toFloat() / frame.bitmap.height
                ZoneCanvas(
                    aspect = aspect,
                    zone = zone,
                    onZone = {
                        zone = it
                        error = null
                    }
                ) {
                    Image(
                        bitmap = frame.bitmap.asImageBitmap(),
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize()
                    )
                }
                val shown = zone
                FrostRow(
                    title =
                        when (shown) {
                            null -> "no box yet"
                            else -> {
                                // Fractions are scaled by the frame's reported screen size, so
                                // 0.25 of 1080 shows as 270 px.
                                val w = shown.w * frame.screenWidth
                                val h = shown.h * frame.screenHeight
                                "${w.roundToInt()}×${h.roundToInt()} px at " +
                                    "${(shown.x * frame.screenWidth).roundToInt()}," +
                                    "${(shown.y * frame.screenHeight).roundToInt()} · " +
                                    "${(shown.w * shown.h * 100).roundToInt()}% of the screen"
                            }
                        },
                    subtitle = "drag the corners to resize, inside to move",
                    trailing = {
                        FrostButton(
                            "reset",
                            { zone = null },
                            variant = ButtonVariant.Secondary,
                            size = ButtonSize.Small
                        )
                    }
                )
            }

            SectionLabel("Name")
            FrostInput(
                value = name,
                onValueChange = {
                    name = it
                    error = null
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "chat panel"
            )
            val shownError = error
            if (shownError !=
                null
            ) {
                Note(shownError)
            }

            SheetFooter(
                leading = { FrostButton("Cancel", onCancel, variant = ButtonVariant.Ghost) },
                trailing = {
                    FrostButton(
                        "Use zone",
                        {
                            val picked = zone
                            when {
                                // Checks run in order: a blank name first, then a clash with
                                // another zone's name, and only then is the zone used.
                                trimmedName.isBlank() -> error = "give it a name"
                                // Keeping the zone's own name is allowed even if taken contains
                                // it.
                                trimmedName != zoneId && trimmedName in taken ->
                                    error = "“$trimmedName” is already in use"
                                // With canUse required to enable the button, picked is non-null
                                // here in practice, so a valid name always reaches onUse with the
                                // trimmed name.
                                picked != null -> onUse(trimmedName, picked)
                            }
                        },
                        variant = ButtonVariant.Primary,
                        enabled = canUse
                    )
                }
            )
        }
    }
}

/**
 * Pick or draw a zone. A zone that no longer exists stays listed, flagged as missing, so opening the
 * editor doesn't silently un-bind it.
 */
@Composable
fun ZoneRow(
    zone: String?,
    zoneMode: ZoneMode,
    zones: List<String>,
    triggerKind: String,
    onZone: (String?) -> Unit,
    onZoneMode: (ZoneMode) -> Unit,
    onDraw: (String?) -> Unit,
) {
    // A bound zone that isn't in the list gets an extra "(missing)" entry, so the menu can still
    // show it as selected.
    val zoneMissing = zone != null && zone !in zones
    val shownZones = if (zoneMissing) zones + "$zone (missing)" else zones
    // The menu runs: "anywhere on screen", the zones, any missing entry, then "+ new zone…".
    val values = listOf("anywhere on screen") + shownZones + "+ new zone\u2026"
    // The selected label mirrors those entries, so a missing zone shows with its suffix and no
    // zone shows as anywhere.
    val currentValue =
        if (zone != null) {
            if (zoneMissing) zone + " (missing)" else zone
        } else {
            "anywhere on screen"
        }
    val known = zones.toSet()
    FrostRow(
        title = "Zone",
        subtitle =
            when {
                // The subtitle checks the missing case first, then no zone, then the trigger kind.
                zone != null && zone !in known ->
                    "this zone no longer exists, redraw it or pick another."
                zone == null -> null
                triggerKind == "colour" ->
                    "only this area is scanned, and the effect covers the matching pixels inside it."
                else -> "the effect still covers what was detected, not the whole zone."
            },
        trailing =
            {
                FrostSelectMenu(
                    values = values,
                    selected = currentValue,
                    onChange = {
                        when {
                            // First and last entries are matched by value; choosing the
                            // "(missing)" entry matches none of these branches and changes
                            // nothing.
                            it == values.first() -> onZone(null)
                            // "+ new zone…" asks to draw with no existing id, i.e. a new zone.
                            it == values.last() -> onDraw(null)
                            it in zones -> onZone(it)
                        }
                    }
                )
            }
    )

    // Match mode and redraw apply only when a zone is bound.
    if (zone != null) {
        FrostRow(
            title = "Only count matches",
            trailing =
                {
                    FrostSelectMenu(
                        values = ZoneMode.entries,
                        selected = zoneMode,
                        onChange = onZoneMode
                    )
                }
        )
        FrostRow(
            title = "Redraw",
            trailing = { FrostButton("draw it again", { onDraw(zone) }, variant = ButtonVariant.Secondary) }
        )
    }
}

/** Whether any advanced setting differs from its default, so the section should start open. */
fun advancedDirty(rule: Rule, arch: Arch, timeBased: Boolean): Boolean {
    // The checks below mirror the defaults shown by AdvancedSection; the first difference found
    // returns true.
    val trigger = rule.trigger
    val kind = trigger.kindKey()
    val phrases = trigger.phrasesOrNull()
    if ((rule.waitMs ?: 0L) > 0L) return true
    // For Cover rules tracking is on by default, so turning it off counts as a change.
    if (arch == Arch.Cover && !rule.track) return true
    // Uses the same three-way fade bucketing as AdvancedSection, with In as the default.
    val attackMs = rule.envelope.attackMs
    val fade =
        when {
            attackMs == 0L -> Fade.Instant
            attackMs >= 5000L -> Fade.Slow
            else -> Fade.In
        }
    // An attack of 0 ms or of 5000 ms or more therefore opens the section.
    if (fade != Fade.In) return true
    if (!timeBased && kind in RECOUNT_KINDS && (rule.recountMs ?: 0L) > 0L) return true
    // exclusive counts only for rules that aren't time-based, matching where the switch is shown.
    if (!timeBased && rule.exclusive) return true
    // Fuzzy is the default match mode, so any other mode counts as a change.
    if (phrases != null && matchModeOf(phrases) != MatchModeKind.Fuzzy) return true
    if (phrases != null && (matchCaseOf(phrases) || matchWholeWordOf(phrases))) return true
    val nsfw = trigger as? Trigger.Nsfw
    // Defaults are compared exactly: a confidence of 0.5 and a coverage of 0.02.
    if (nsfw != null && nsfw.minConfidence != 0.5f) return true
    val colour = trigger as? Trigger.Colour
    return colour != null && colour.minCoverage != 0.02f
}

/** The first thing still missing before the rule can be saved, or null when it is complete. */
fun saveGap(rule: Rule, arch: Arch): SaveGap? {
    val trigger = rule.trigger
    // Trigger checks come first, so a trigger gap is reported before any gap in the steps or
    // lifetime.
    when (trigger) {
        is Trigger.Text, is Trigger.Speech, is Trigger.AudioOut -> {
            val phrases = trigger.phrasesOrNull().orEmpty()
            // A WordLength phrase counts even with a blank pattern; any other phrase needs a
            // non-blank pattern.
            if (phrases.none { it.mode == MatchModeKind.WordLength || it.pattern.isNotBlank() }) {
                return SaveGap("add a phrase", RuleSection.When)
            }
        }
        is Trigger.Nsfw ->
            if (trigger.classes.isEmpty()) return SaveGap("pick a class", RuleSection.When)
        is Trigger.HeartRate ->
            if (trigger.above == null && trigger.below == null) {
                return SaveGap("set a heart rate", RuleSection.When)
            }
        is Trigger.Timer ->
            if (trigger.everyMs <= 0L) return SaveGap("set how often", RuleSection.When)
        else -> {}
    }
    // The trailing cooldown step doesn't count as something to do.
    val step = (if (cooldownOf(rule) != null) rule.steps.dropLast(1) else rule.steps).firstOrNull()
    if (step == null) {
        // With no step the message depends on the archetype's ordinal: 2 and 3 get their own
        // wording, every other ordinal "pick an effect".
        return when (arch.ordinal) {
            2 -> SaveGap("pick what to fire", RuleSection.Do)
            3 -> SaveGap("pick a sequence", RuleSection.Do)
            else -> SaveGap("pick an effect", RuleSection.Do)
        }
    }
    // Each check is on the step's own required name, effect, set or asset, and only blank values
    // count as missing.
    when (step) {
        is DoStep.ApplyEffect ->
            if (step.effect.isBlank()) return SaveGap("pick an effect", RuleSection.Do)
        is DoStep.ApplyEffectSet ->
            if (step.set.isBlank()) return SaveGap("pick a sequence", RuleSection.Do)
        is DoStep.PlayAudio ->
            if (step.asset.isBlank()) return SaveGap("pick a sound", RuleSection.Do)
        else -> {}
    }
    val lifetime = rule.lifetime
    // The lifetime is checked last; only a mantra lifetime with a blank pattern blocks saving.
    if (lifetime is Lifetime.MantraSpoken && lifetime.phrase.pattern.isBlank()) {
        return SaveGap("add a mantra", RuleSection.HowLong)
    }
    return null
}
