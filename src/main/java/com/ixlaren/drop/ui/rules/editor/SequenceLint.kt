package com.ixlaren.drop.ui.rules.editor

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.StartMode

internal val ERASER_IMMUNE = setOf(
    "clear", "type_to_unlock", "type_unlock", "screen_shutdown",
)
internal val OPAQUE_FX_TYPES =
    setOf("pixelate", "blur", "glitch", "redacted", "redacted_bar", "flash")

internal val UNLOCK_TYPES = setOf("type_to_unlock", "type_unlock")

/** Verbs whose steps give a following after-previous step something to wait for. */
private val HOLDS_A_BARRIER = setOf(
    "apply_effect", "apply_effect_set", "flash_screen", "open_shock",
    "adjust_system_volume", "buttplug", "wait",
)

/**
 * The first after-previous step whose steps above it (back to the previous
 * after-previous step) either never end or all finish instantly.
 */
internal fun barrierProblem(steps: ArrayList<DoStep>, effectType: (String) -> String?): BarrierProblem? {
    // Step 0 is skipped because nothing sits above it to wait for.
    for (i in 0 until steps.size) {
        if (i != 0 && steps[i].start == StartMode.AfterPrevious) {
            var from = i - 1
            // This walks back to the previous after-previous step and includes it, or stops at
            // step 0. For [A, B(after), C, D(after)] at D, the block is [B, C].
            while (from > 0 && steps[from].start != StartMode.AfterPrevious) from--
            val above = steps.subList(from, i)
            // Unlock steps are exempt because typing ends them, even when their length never runs
            // out.
            val endless = above.filterIsInstance<DoStep.ApplyEffect>().firstOrNull {
                val length = it.length
                (length == Lifetime.TurnedOff || length == Lifetime.LevelChange || length is Lifetime.MantraSpoken) &&
                    !it.isUnlockStep(effectType)
            }
            if (endless != null) {
                // The message numbers steps from 1. The index points at the waiting step.
                return BarrierProblem(
                    "step ${i + 1} waits for a step that never ends. give “${endless.effect}” a length that does",
                    i,
                )
            }
            // A video counts as something to wait for only when it has a duration.
            if (above.none { it.verbTag() in HOLDS_A_BARRIER || (it is DoStep.PlayVideo && it.durationMs != null) }) {
                return BarrierProblem(
                    "step ${i + 1} has nothing to wait for: the steps above it finish instantly. add a Wait step, or set it back to “∥ with”",
                    i,
                )
            }
        }
    }
    return null
}

/** Whether this step applies an effect whose type is unlocked by typing. */
fun DoStep.isUnlockStep(effectType: (String) -> String?): Boolean =
    this is DoStep.ApplyEffect && effectType(effect) in UNLOCK_TYPES

/**
 * The index must hold an ApplyEffect, otherwise the cast throws.
 */
private fun occlusionProblemStep(i: Int, steps: List<DoStep>) = steps[i] as DoStep.ApplyEffect
