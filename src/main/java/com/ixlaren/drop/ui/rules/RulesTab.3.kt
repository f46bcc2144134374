package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostMenu
import com.ixlaren.drop.ui.components.FrostMenuItem
import com.ixlaren.drop.ui.components.RuleRow
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.REGION_KINDS
import com.ixlaren.drop.ui.rules.editor.RuleSection
import com.ixlaren.drop.ui.rules.editor.SaveGap
import com.ixlaren.drop.ui.rules.editor.cooldownOf
import com.ixlaren.drop.ui.rules.editor.defaultStep
import com.ixlaren.drop.ui.rules.editor.kindKey
import com.ixlaren.drop.ui.rules.editor.withCooldown

@Composable
private fun GapBanner(gap: SaveGap?, section: RuleSection) {
    // A null gap, or one that belongs to another section, shows no banner.
    val mine = gap?.takeIf { it.section == section } ?: return
    Banner(mine.message, tone = Tone.Err)
}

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
    // Choosing the archetype that is already active leaves the draft untouched; only the leave
    // guard below is reset.
    if (arch != archetype.value) {
        val cur = draft.value
        // Lifetime and cooldown are rewritten only when there is no baseline rule, so editing a
        // saved rule keeps its own.
        val toFiring = baseline == null
        val firstId: (Arch) -> String = { effectIds.firstOrNull().orEmpty() }
        val existing = cur.steps.firstOrNull()
        // The first two archetypes apply an effect, the third opens a shock, the fourth applies an effect set.
        val step: DoStep = when (arch.ordinal) {
            0, 1 ->
                existing as? DoStep.ApplyEffect
                    ?: DoStep.ApplyEffect(firstId(arch), Scope.Region)
            2 ->
                // A kept step must be neither an effect nor an effect set; otherwise a default shock replaces it.
                when (existing) {
                    null, is DoStep.ApplyEffect, is DoStep.ApplyEffectSet ->
                        defaultStep(effectNames, setNames, "open_shock")
                    else -> existing
                }
            3 ->
                existing as? DoStep.ApplyEffectSet
                    ?: defaultStep(effectNames, setNames, "apply_effect_set")
            else -> throw NoWhenBranchMatchedException()
        }
        // A cover outside the region kinds gets a text trigger, keeping any spoken or heard phrases.
        var trigger = cur.trigger
        // The cooldown is read before the steps are replaced, so it carries over to the new
        // single-step list.
        val cooldown = cur.cooldownOf()
        if (arch == Arch.Cover && kindKey(trigger) !in REGION_KINDS) {
            trigger = when (trigger) {
                is Trigger.Speech -> Trigger.Text(trigger.phrases)
                is Trigger.AudioOut -> Trigger.Text(trigger.phrases)
                else -> Trigger.Text(emptyList())
            }
        }
        var next = cur.copy(
            trigger = trigger,
            steps = (if (step is DoStep.ApplyEffect) {
                // An effect step's scope always follows the archetype: whole screen for Screen,
                // region for every other archetype.
                listOf(step.copy(scope = if (arch == Arch.Screen) Scope.WholeScreen else Scope.Region))
            } else {
                listOf(step)
            }).withCooldown(cooldown),
        )
        if (toFiring) {
            next = next.copy(
                lifetime = if (arch != Arch.Screen && !isNewDraft && kindKey(next.trigger) in REGION_KINDS) {
                    Lifetime.ConditionEnds(250L)
                } else {
                    Lifetime.For(10_000L)
                },
                steps = listOf(step).withCooldown(if (arch == Arch.Screen && !isNewDraft) 30_000L else null),
            )
        }
        draft.value = next
        archetype.value = arch
    }
    // The guard is cleared even when the archetype did not change.
    leaveGuard.value = false
}

@Composable
internal fun RuleReadbackRow(
    rule: Rule,
    editable: Boolean,
    effectIds: Set<String>,
    labels: Map<String, String>,
    sets: Map<String, String>,
    settings: Settings,
    names: EffectNames,
    detailed: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    actions: @Composable () -> Unit,
) {
    val readback = readback(rule, effectIds, settings, labels, names, detailed, sets)
    RuleRow(
        Modifier,
        editable,
        !rule.enabled,
        onEdit,
        onToggle,
        if (rule.enabled) "Turn off" else "Turn on",
        { RuleTitle(rule) },
        { actions() },
        { ReadbackLines(readback) },
    )
}

@Composable
internal fun RuleRowMenu(
    rule: Rule,
    level: String?,
    levels: List<String>,
    gate: FireGate?,
    onEdit: () -> Unit,
    onFire: (Rule) -> Unit,
    onEnabled: (Boolean) -> Unit,
    onToSequence: () -> Unit,
    onMoveTo: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    var open by remember { mutableStateOf(false) }
    // Deleting asks once more before it goes through.
    var confirmDelete by remember { mutableStateOf(false) }
    // Kept across recompositions so every item shares one closer, which also resets the delete
    // confirmation for the next opening.
    val dismiss: () -> Unit = remember {
        {
            open = false
            confirmDelete = false
        }
    }
    Box(modifier) {
        FrostIconButton(FrostIcons.more, "Rule actions", { open = true })
        FrostMenu(open, dismiss) {
            FrostMenuItem("Edit") {
                dismiss()
                onEdit()
            }
            // Firing by hand is offered only when no gate is set.
            if (gate == null) {
                FrostMenuItem("Fire now") {
                    dismiss()
                    onFire(rule)
                }
            }
            FrostMenuItem(if (rule.enabled) "Turn off" else "Turn on") {
                dismiss()
                onEnabled(!rule.enabled)
            }
            FrostMenuItem("Make a sequence") {
                dismiss()
                onToSequence()
            }
            // When the level is null, nothing is filtered out and every level is offered as a
            // target.
            levels.filter { it != level }.forEach { target ->
                FrostMenuItem("Move to $target") {
                    dismiss()
                    onMoveTo(target)
                }
            }
            if (confirmDelete) {
                FrostMenuItem("Delete for good") {
                    dismiss()
                    onDelete()
                }
            } else {
                // The first tap does not dismiss the menu, so "Delete for good" appears in its
                // place.
                FrostMenuItem("Delete") { confirmDelete = true }
            }
        }
    }
}
