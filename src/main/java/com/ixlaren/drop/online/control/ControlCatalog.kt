/*
 * Turns effect and rule data into filtered lists and short display labels. installed narrows
 * effects to usable desktop builtins. triggerFx finds the id of the first firing step. fireWords
 * joins a label for each step with " · ", and fmtDur shortens durations inside those labels.
 */
package com.ixlaren.drop.online.control

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.TimeoutScopeKind
import com.ixlaren.drop.core.model.setRef

object ControlCatalog {
    val MESSAGE_STYLES: List<String> = ControlWire.STYLES - "banner"

    /**
     * Keeps only available effects whose desktop id is a builtin and is not a message style, in a
     * new ArrayList.
     */
    fun installed(effects: List<ControlEffect>): ArrayList<ControlEffect> =
        effects.filterTo(ArrayList()) { it.available && EffectIds.toDesktop(it.id) in EffectWireIds.DESKTOP_BUILTINS &&
            EffectIds.toDesktop(it.id) !in MESSAGE_STYLES }

    /** Wire id of the first applied effect, or "effect_set" for the first step that fires a set. */
    fun triggerFx(rule: Rule): String? = rule.steps.firstNotNullOfOrNull { s ->
        when {
            s is DoStep.ApplyEffect -> EffectWireIds.toWire(s.effect)
            s.setRef != null -> "effect_set"
            else -> null
        }
    }

    fun fireWords(rule: Rule, profile: Profile, ctrlEffects: LinkedHashMap<String, String>): String? {
        val steps = rule.steps.let { s ->
            val last = s.lastOrNull()
            // A trailing timeout scoped to this rule is dropped, so it never shows up as a generic
            // "step" label.
            if (last is DoStep.Timeout && last.scope == TimeoutScopeKind.ThisRule) s.dropLast(1) else s
        }
        val words = steps.map { s ->
            val fired = s.setRef
            when {
                s is DoStep.ApplyEffect -> {
                    // The display name comes from ctrlEffects and falls back to the raw id; a For
                    // lifetime appends its duration, as in "name · 5m".
                    var n = ctrlEffects[s.effect] ?: s.effect
                    val lt = rule.lifetime
                    if (lt is Lifetime.For) n += " · " + fmtDur(lt.durationMs)
                    n
                }
                s is DoStep.FlashScreen -> "flash ${s.word}"
                fired != null -> {
                    // An unknown set counts as zero, which gives "sequence · 0 steps".
                    val n = profile.effectSets[fired]?.size ?: 0
                    "sequence · $n step${if (n == 1) "" else "s"}"
                }
                s is DoStep.PlayAudio -> "sound"
                s is DoStep.StopAudio -> "stop sound"
                s is DoStep.PlayVideo -> "video"
                s is DoStep.StopVideo -> "stop video"
                s is DoStep.Wait || s is DoStep.WaitBlink || s is DoStep.WaitPose -> "wait"
                s is DoStep.AdjustSystemVolume -> "volume"
                s is DoStep.OpenShock -> "shock"
                s is DoStep.Buttplug -> "toy"
                s is DoStep.ChasterAddTime -> "chaster time"
                s is DoStep.SendNotification -> "notification"
                else -> "step"
            }
        }
        // A rule with no steps left gives null rather than an empty string.
        return words.joinToString(" · ").ifEmpty { null }
    }

    fun fmtDur(ms: Long): String = when {
        // The largest whole unit wins: 7_200_000 gives "2h", 90_000 gives "90s", 1_500 gives
        // "1.5s", and 0 gives "0s" because the first two branches need ms > 0.
        ms > 0 && ms % 3_600_000L == 0L -> "${ms / 3_600_000L}h"
        ms > 0 && ms % 60_000L == 0L -> "${ms / 60_000L}m"
        ms % 1000L == 0L -> "${ms / 1000L}s"
        else -> "${ms / 1000.0}s"
    }
}
