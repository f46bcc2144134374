/*
 * Edits one named sequence of steps. It is either an existing entry in the profile's effect sets
 * or a new one, which may be seeded once from the view model's lifted draft. Edits stay in local
 * Compose state and are shown through a normalized list in which the first step starts with the
 * sequence and unlock steps cover the whole screen. That list is split into moments so the screen
 * can warn when one whole-screen effect erases or covers another in the same moment, and can offer
 * a Split that stages them apart. Saving runs saveLift, which validates the name and writes the
 * profile through SealedEdit.saveActive. Back and Cancel ask for confirmation before dropping
 * unsaved edits, and every exit goes through close.
 */
package com.ixlaren.drop.ui.rules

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
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.model.DoStep.ApplyEffect
import com.ixlaren.drop.core.model.DoStep.Goto
import com.ixlaren.drop.core.model.DoStep.If
import com.ixlaren.drop.core.model.DoStep.Wait
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.profiles.SealedEdit
import com.ixlaren.drop.core.model.StartMode
import com.ixlaren.drop.integrations.hiddenDoVerbs
import com.ixlaren.drop.integrations.OutputIntegration
import com.ixlaren.drop.ui.MainViewModel
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostSubBar
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.IconButtonVariant
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.rules.editor.AddStepSheet
import com.ixlaren.drop.ui.rules.editor.DeleteConfirmSheet
import com.ixlaren.drop.ui.rules.editor.DiscardConfirmSheet
import com.ixlaren.drop.ui.rules.editor.ERASER_IMMUNE
import com.ixlaren.drop.ui.rules.editor.OPAQUE_FX_TYPES
import com.ixlaren.drop.ui.rules.editor.OcclusionProblem
import com.ixlaren.drop.ui.rules.editor.SequenceStepCard
import com.ixlaren.drop.ui.rules.editor.SequenceStepPage
import com.ixlaren.drop.ui.rules.editor.UNLOCK_TYPES
import com.ixlaren.drop.ui.rules.editor.barrierProblem
import com.ixlaren.drop.ui.rules.editor.isUnlockStep
import com.ixlaren.drop.ui.rules.editor.withStart
import com.ixlaren.drop.ui.rules.editor.defaultStep
import kotlinx.coroutines.flow.map
import com.ixlaren.drop.ui.theme.FrostType
import kotlinx.coroutines.launch

@Composable
fun SequenceEditorScreen(
    sequenceName: String?,
    onClose: () -> Unit,
) {
    val vm: RulesViewModel = viewModel()
    // Leaving the editor drops any pending lifted draft.
    val close: () -> Unit = {
        vm.pendingLift = null
        onClose()
    }
    val mainVm: MainViewModel = viewModel()
    val profile by vm.profile.collectAsState()
    val effectNames by vm.effectNames.collectAsState()
    val effects by AppGraph.effectLibrary.effects.collectAsState(emptyList())
    val settings by mainVm.settings.collectAsState()
    // The mapped flow is remembered so the same Flow instance is collected across recompositions.
    // Building a new map each time would restart collection and briefly show the false initial
    // value again.
    val chasterLinked by remember { AppGraph.chaster.state.map { it.linked } }.collectAsState(false)
    val scope = rememberCoroutineScope()
    // A lifted draft only seeds a new sequence.
    val pending = remember { if (sequenceName == null) vm.pendingLift else null }
    // Null for a brand-new sequence with no draft. It is also null while the profile is still
    // loading or when the named sequence is absent, because pending is always null when
    // sequenceName is given.
    val source = sequenceName?.let { profile?.effectSets?.get(it) } ?: pending?.steps
    // Keying on profile == null recomputes the initial value once the profile finishes loading, so
    // the fields start from loaded data instead of staying empty. After that, user edits survive
    // recomposition.
    var name by remember(profile == null) { mutableStateOf(sequenceName ?: pending?.name ?: "") }
    // Steps are edited locally until Save.
    var steps by remember(profile == null) { mutableStateOf(source ?: emptyList()) }
    // True only for an existing sequence that the loaded profile reports as having a manual
    // mirror. A new sequence always starts unticked.
    var manual by remember(profile == null) {
        mutableStateOf(sequenceName != null && profile?.let { it.hasManualMirror(sequenceName) } == true)
    }
    var addingStep by remember { mutableStateOf(false) }
    // Index of the step whose full page is open. It is valid for both steps and shown, because
    // shown is a per-index map of steps.
    var editingStepIndex by remember { mutableStateOf<Int?>(null) }
    var confirmingDelete by remember { mutableStateOf(false) }
    var confirmingDiscard by remember { mutableStateOf(false) }
    var createError by remember { mutableStateOf<String?>(null) }
    var deleteNote by remember { mutableStateOf<String?>(null) }
    // Compares the raw local steps, not shown, against the source. A reorder, delete or split
    // writes back the normalized list, so it can mark the editor dirty even if the order ends up
    // the same.
    val dirty = steps != (source ?: emptyList<DoStep>()) || name != (sequenceName ?: pending?.name ?: "")
    // Verbs hidden from the add-step sheet by the current output integrations.
    val hidden = remember(settings, chasterLinked) { AppGraph.outputIntegrations.filterIsInstance<OutputIntegration>().hiddenDoVerbs(settings) }
    // Sequences offered in pickers; the edited one is excluded.
    val sequenceNames = profile?.effectSets?.keys?.sorted()?.minus(setOf(sequenceName).filterNotNull()) ?: emptyList()
    val levels = profile?.levels ?: emptyList()
    val nsfwClasses = remember(settings.nsfwModel) { NsfwModel.fromPref(settings.nsfwModel).classes }
    // Effect name to its type, from the effect library.
    val effectType: (String) -> String = { effect -> effects.firstOrNull { it.name == effect }?.type ?: "" }
    // The first step always starts with the sequence; unlock steps always cover the whole screen.
    val shown = steps.mapIndexed { i, step ->
        var s = if (i == 0) step.withStart(StartMode.WithPrevious) else step
        if (s is ApplyEffect && s.isUnlockStep(effectType)) s = s.copy(scope = Scope.WholeScreen)
        s
    }
    // Back closes an open step page first, then asks before dropping edits.
    BackHandler(enabled = true) {
        // Checked in order: a step page is closed first, a dirty editor asks before discarding,
        // and only a clean list page closes.
        when {
            editingStepIndex != null -> editingStepIndex = null
            dirty -> confirmingDiscard = true
            else -> close()
        }
    }

    // Copied into a local val so the smart cast to Int works in the checks and lambdas below,
    // which a delegated var does not allow.
    val editing = editingStepIndex
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        FrostSubBar(
            title = if (sequenceName == null) "New sequence" else "Edit sequence",
            onBack = {
                when {
                    editing != null -> editingStepIndex = null
                    dirty -> confirmingDiscard = true
                    else -> close()
                }
            },
            crumb = "Sequences",
        )

        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
        ) {
            // The range check covers an index that no longer points at a step. In that case the
            // list is drawn instead.
            if (editing != null && editing in shown.indices) {
                SequenceStepPage(
                    editing,
                    shown[editing],
                    effectNames,
                    sequenceNames,
                    levels,
                    { updated -> steps = steps.toMutableList().also { it[editing] = updated } },
                    { editingStepIndex = null },
                    profile?.variables ?: emptyMap(),
                )
                // Skips the rest of the list while a step page is open.
                return@Column
            }

            NsfwFitBanner(Modifier.padding(top = 12.dp))

            SectionLabel("Name")
            FrostInput(
                value = name,
                onValueChange = {
                    name = it
                    createError = null
                },
                modifier = Modifier.fillMaxWidth(),
                placeholder = "raven_drop",
                textStyle = FrostType.value,
            )
            createError?.let { Note(it) }

            SectionLabel("Steps · ${shown.size}")
            Note(
                when {
                    shown.size < 2 -> "top to bottom"
                    // Example: [Effect, Wait] takes this branch because of the Wait. Two effects
                    // that both start WithPrevious fall to the last branch.
                    shown.withIndex().any { (i, s) -> s is Wait || (i > 0 && s.start == StartMode.AfterPrevious) } ->
                        "“∥ with” shares a moment · “→ after” and Wait start a new one"
                    else -> "every step fires at once. add a Wait or “→ after” to stage them"
                },
            )
            if (shown.isEmpty()) {
                EmptyState(FrostIcons.stack, "No steps yet.")
            }

            // Open-ended effects followed by an "→ after" step: the steps of the
            // moment before it, which are shown with a tall pulse.
            val pulseTall = run {
                val tall = mutableSetOf<Int>()
                // For each step starting "→ after", p walks back to the previous "→ after" step or
                // to index 0. Steps p through j-1 form the moment before it. This grouping looks
                // only at start modes and ignores Wait. Example: [E0, E1, E2 after] gives j=2 and
                // p=0, so E0 and E1 are marked if they have no length and are not unlock steps.
                for (j in 1 until shown.size) {
                    if (shown[j].start != StartMode.AfterPrevious) continue
                    var p = j - 1
                    while (p > 0 && shown[p].start != StartMode.AfterPrevious) p--
                    for (k in p until j) {
                        val st = shown[k]
                        if (st is ApplyEffect && st.length == null && !st.isUnlockStep(effectType))
                            tall.add(k)
                    }
                }
                tall
            }
            shown.forEachIndexed { i, step ->
                SequenceStepCard(
                    i,
                    step,
                    shown.size,
                    effectNames,
                    sequenceNames,
                    levels,
                    i in pulseTall,
                    { updated -> steps = steps.toMutableList().also { it[i] = updated } },
                    shown,
                    nsfwClasses,
                    profile?.variables ?: emptyMap(),
                    { to -> steps = shown.toMutableList().apply { add(to, removeAt(i)) } },
                    { steps = shown.toMutableList().apply { removeAt(i) } },
                    { editingStepIndex = i },
                )
            }

            // Moments: "→ after" starts a new one; Wait, If and Goto close the current one.
            val moments = ArrayList<List<Int>>().also { segs ->
                var seg = ArrayList<Int>()
                // A step that closes a moment stays in that moment. Example: [A, B after, Wait, C]
                // gives [[0], [1, 2], [3]].
                shown.forEachIndexed { i, s ->
                    if (s.start == StartMode.AfterPrevious && seg.isNotEmpty()) {
                        segs.add(seg)
                        seg = ArrayList()
                    }

                    seg.add(i)
                    if (s is Wait || s is If || s is Goto) {
                        segs.add(seg)
                        seg = ArrayList()
                    }
                }
                if (seg.isNotEmpty()) segs.add(seg)
            }

            // Callers pass only indices already filtered to ApplyEffect steps.
            fun effectAt(i: Int) = shown[i] as ApplyEffect

            // Whether a whole-screen effect of this type hides what is drawn under it.
            fun hidesBelow(step: ApplyEffect, type: String): Boolean = when {
                // A missing style or key counts as hiding. Only a stored "false" for locked, or
                // "0" for unlock types, lets the layer below show.
                type == "locked" -> step.style?.get("blur_under")?.toString() != "false"
                type in UNLOCK_TYPES -> step.style?.get("blur")?.toString() != "0"
                else -> type in OPAQUE_FX_TYPES
            }

            // First moment in which one effect erases or covers another.
            var occlusion: OcclusionProblem? = null
            // Stops at the first moment with a problem. Within a moment, the clear-erase check
            // runs before the cover check.
            for (moment in moments) {
                val effectIndices = moment.filter { shown[it] is ApplyEffect }
                val clear = effectIndices.firstOrNull {
                    effectAt(it).scope == Scope.WholeScreen && effectType(effectAt(it).effect) == "clear"
                }
                if (clear != null) {
                    // The erased effect may have any scope and may sit before or after the clear.
                    // This problem carries an empty stage list, so no Split button is offered for
                    // it.
                    val erased = effectIndices.firstOrNull {
                        it != clear && effectType(effectAt(it).effect) !in ERASER_IMMUNE
                    }
                    if (erased != null) {
                        occlusion = OcclusionProblem(effectAt(erased).effect, effectAt(clear).effect, emptyList(), true)
                        break
                    }
                }
                // The first whole-screen effect is taken as the one covered, and the first later
                // whole-screen effect that hides below it is the cover. Example: moment [2, 3, 4]
                // with 2 and 4 whole-screen, where 4 hides below, gives stage [3, 4].
                val whole = effectIndices.filter { effectAt(it).scope == Scope.WholeScreen }
                if (whole.size >= 2) {
                    val cover = whole.drop(1).firstOrNull { hidesBelow(effectAt(it), effectType(effectAt(it).effect)) }
                    if (cover != null) {
                        occlusion = OcclusionProblem(
                            effectAt(whole[0]).effect,
                            effectAt(cover).effect,
                            moment.drop(moment.indexOf(whole[0]) + 1),
                            false,
                        )
                        break
                    }
                }
            }
            occlusion?.let { problem ->
                Banner(
                    problem.message,
                    action = if (problem.stage.isEmpty()) null else {
                        {
                            // Setting the first staged step to "→ after" starts a new moment
                            // there, moving it and every later step of that moment away from the
                            // covered effect.
                            FrostButton("Split", {
                                val first = problem.stage.first()
                                steps = shown.mapIndexed { i, st ->
                                    if (i == first) st.withStart(StartMode.AfterPrevious) else st
                                }
                            })
                        }
                    },
                )
            }
            // Receives a copy of shown, so the check sees the normalized starts.
            barrierProblem(ArrayList(shown), effectType)?.let { barrier ->
                Banner(barrier.message)
            }

            AddRow("Add step", { addingStep = true })

            SectionLabel("Manual")
            FrostRow(
                title = "Fire this sequence by hand",
                subtitle = "shows on the Manual tab",
                trailing = { FrostToggle(manual, { manual = it }) },
            )
            deleteNote?.let { Note(it) }

            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 14.dp, bottom = 24.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Delete only for sequences that already exist.
                if (source != null && sequenceName != null) {
                    FrostIconButton(
                        icon = FrostIcons.trash,
                        contentDescription = "Delete sequence",
                        onClick = {
                            deleteNote = null
                            confirmingDelete = true
                        },
                        variant = IconButtonVariant.Danger,
                    )
                }
                // Follows the same rule as Back when no step page is open.
                FrostButton("Cancel", { if (dirty) confirmingDiscard = true else close() }, variant = ButtonVariant.Ghost)
                FrostButton(
                    "Save sequence",
                    onClick = {
                        createError = null
                        scope.launch {
                            // Saves shown, so the normalized starts and scopes are what gets
                            // stored. The old name goes in as source so a changed name becomes a
                            // rename. A failure keeps the editor open and shows its message under
                            // the name field.
                            saveLift(
                                profile = profile,
                                name = name,
                                source = sequenceName,
                                lift = pending,
                                steps = shown,
                                manual = manual,
                            ).fold(
                                onSuccess = { close() },
                                onFailure = { error ->
                                    createError = error.message ?: "Could not save sequence."
                                },
                            )
                        }
                    },
                    // Weight 1 expands it to the row's end.
                    modifier = Modifier.weight(1f),
                    variant = ButtonVariant.Primary,
                )
            }
            Spacer(Modifier.height(8.dp))
        }
    }

    if (addingStep) {
        AddStepSheet(
            hidden,
            { verb ->
                steps = shown + defaultStep(verb.tag, effectNames, sequenceNames)
                // The appended step's index equals the old size, so its page opens right away.
                editingStepIndex = shown.size
            },
            { addingStep = false },
        )
    }

    // Deletes through the view model and closes without waiting for any result.
    if (confirmingDelete && sequenceName != null) {
        DeleteConfirmSheet(
            title = "Delete sequence",
            text = "Delete “$sequenceName”? This can't be undone.",
            onConfirm = {
                vm.deleteSequence(sequenceName)
                close()
            },
            onDismiss = { confirmingDelete = false },
        )
    }
    if (confirmingDiscard) {
        DiscardConfirmSheet(
            onConfirm = close,
            onDismiss = { confirmingDiscard = false },
        )
    }
}

/**
 * Saves the edited sequence [name] (renamed from [source] when that differs) with [steps], its
 * manual mirror as [manual] says, and for a lifted draft points the lifted rule at the sequence,
 * keeping the rule's cooldown. Fails on an empty or taken name, or when the save was refused.
 */
internal suspend fun saveLift(
    profile: Profile?,
    name: String,
    source: String?,
    lift: LiftDraft?,
    steps: List<DoStep>,
    manual: Boolean,
): Result<Unit> {
    // The trimmed name is both validated and saved.
    val n = name.trim()
    if (n.isEmpty()) return Result.failure(IllegalArgumentException("name this sequence"))
    // Keeping the original name is allowed.
    if (n != source && profile?.effectSets?.containsKey(n) == true) return Result.failure(IllegalArgumentException("that name is taken"))
    // Only the rule whose id matches the draft's ruleId is rewritten. Its steps become a single
    // ApplyEffectSet of the new name, plus the rule's old last step, kept only when cooldownMs()
    // is non-null. Example: [X, Y, Z] with a cooldown becomes [ApplyEffectSet(n), Z].
    val runIt: (Rule) -> Rule = { r ->
        if (r.id != lift?.ruleId) r
        else r.copy(steps = listOf(DoStep.ApplyEffectSet(n)) + listOfNotNull(r.steps.lastOrNull()?.takeIf { r.cooldownMs() != null }))
    }
    // The transform receives the current profile. A null profile stays null, and the boolean
    // result reports whether the save went through.
    val saved = SealedEdit.saveActive { current ->
        current?.let { p ->
            var next = if (source != null && source != n) withEffectSetRenamed(p, source, n) ?: p else p
            // Adding to the map overwrites any entry already stored under n.
            next = next.copy(effectSets = next.effectSets + (n to steps))
            // A draft with no level id points at a rule in manualEffects. Otherwise only the rules
            // of the level with that id are mapped.
            if (lift != null) next = if (lift.levelId == null) next.copy(manualEffects = next.manualEffects.map(runIt))
            else next.copy(levels = next.levels.map { l -> if (l.id == lift.levelId) l.copy(rules = l.rules.map(runIt)) else l })
            // The mirror is set last, so it sees the final name and steps.
            withManualMirror(next, n, manual)
        }
    }
    return if (saved) Result.success(Unit) else Result.failure(IllegalStateException("Could not save sequence."))
}
