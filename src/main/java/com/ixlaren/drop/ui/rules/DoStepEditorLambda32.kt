package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.formatSeconds
import com.ixlaren.drop.ui.rules.editor.CenteredKey
import com.ixlaren.drop.ui.rules.editor.SignedNumberField
import kotlin.math.roundToInt

// Field row content for the simple step kinds; classId selects which kind is shown.
@Suppress("UNCHECKED_CAST")
class DoStepEditorLambda32(
    @JvmField val classId: Int,
    @JvmField val step: DoStep,
    @JvmField val function: (DoStep) -> Unit,
) : Function3<FlowRowScope, Composer, Int, Unit> {

    /**
     * Each classId expects the matching DoStep subtype in step. A mismatch fails its cast with
     * ClassCastException.
     */
    override fun invoke(scope: FlowRowScope, composer: Composer, changed: Int) {
        when (this.classId) {
            0 -> {
                // The low bits of changed describe scope. When they carry no answer, the composer
                // is asked directly, so CenteredKey receives a definite changed state for scope.
                var flags = changed
                if ((flags and 6) == 0) {
                    flags = flags or (if (composer.changed(scope)) 4 else 2)
                }
                // The body is skipped only when the composer reports no relevant change and no
                // forced recomposition. Skipping must go through skipToGroupEnd so the slot table
                // stays aligned.
                if (composer.shouldExecute((flags and 19) != 18, flags and 1)) {
                    val wait = step as DoStep.Wait
                    val durationMs = wait.durationMs
                    val durationChanged = composer.changed(function) or composer.changedInstance(step)
                    // rememberedValue reads slots by position. The remember blocks in every branch
                    // must keep the same order and count between compositions, or callbacks get
                    // read from the wrong slot.
                    var onDuration = composer.rememberedValue()
                    // The callback is rebuilt whenever function or the step instance changes, so
                    // an edit is always applied to the current step rather than a stale copy.
                    if (durationChanged || onDuration === Composer.Empty) {
                        onDuration = DoStepEditorLambda2(15, step, function)
                        composer.updateRememberedValue(onDuration)
                    }
                    SecondsBox(durationMs, onDuration as (Long) -> Unit, composer, 0)
                    CenteredKey(scope, "up to", composer, flags and 14 or 48)
                    // A null maxMs shows an empty field, meaning no upper bound is set.
                    val maxText = wait.maxMs?.let { formatSeconds(it) } ?: ""
                    val maxChanged = composer.changed(function) or composer.changedInstance(step)
                    var onMax = composer.rememberedValue()
                    if (maxChanged || onMax === Composer.Empty) {
                        onMax = DoStepEditorLambda2(16, step, function)
                        composer.updateRememberedValue(onMax)
                    }
                    NumberField(maxText, onMax as (String) -> Unit, null, "s", 64, false, 9, composer, 1600512, 36)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            1 -> {
                var flags = changed
                if ((flags and 6) == 0) {
                    flags = flags or (if (composer.changed(scope)) 4 else 2)
                }
                if (composer.shouldExecute((flags and 19) != 18, flags and 1)) {
                    CenteredKey(scope, "give up after", composer, flags and 14 or 48)
                    // A null timeout is shown as "0", which the hint text describes as waiting
                    // forever.
                    val timeoutText = (step as DoStep.WaitBlink).timeoutMs?.let { formatSeconds(it) } ?: "0"
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    var onTimeout = composer.rememberedValue()
                    if (stepChanged || onTimeout === Composer.Empty) {
                        onTimeout = DoStepEditorLambda2(10, step, function)
                        composer.updateRememberedValue(onTimeout)
                    }
                    NumberField(
                        timeoutText, onTimeout as (String) -> Unit, null, "s, 0 waits forever", 64, false, 9,
                        composer, 1600512, 36,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            2 -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    // The percentage is rounded to a whole number for display. For example, 2.6
                    // shows as 3 and -2.5 shows as -2 under roundToInt's half-up rule. The field
                    // is signed, so negative values lower the volume.
                    val percent = (step as DoStep.AdjustSystemVolume).byPercent.roundToInt().toLong()
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    var onPercent = composer.rememberedValue()
                    if (stepChanged || onPercent === Composer.Empty) {
                        onPercent = DoStepEditorLambda2(11, step, function)
                        composer.updateRememberedValue(onPercent)
                    }
                    SignedNumberField(percent, onPercent as (Long) -> Unit, "% points", 72, composer, 3456, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            3 -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    // Seconds are shown as their plain integer text, not through formatSeconds.
                    val secondsText = (step as DoStep.ChasterAddTime).seconds.toString()
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    var onSeconds = composer.rememberedValue()
                    if (stepChanged || onSeconds === Composer.Empty) {
                        onSeconds = DoStepEditorLambda2(7, step, function)
                        composer.updateRememberedValue(onSeconds)
                    }
                    NumberField(secondsText, onSeconds as (String) -> Unit, null, "seconds", 84, false, 0, composer, 27648, 100)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            4 -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    val name = (step as DoStep.Marker).name
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    var onName = composer.rememberedValue()
                    if (stepChanged || onName === Composer.Empty) {
                        onName = DoStepEditorLambda2(14, step, function)
                        composer.updateRememberedValue(onName)
                    }
                    FrostInput(
                        name, onName as (String) -> Unit, Modifier.width(150.dp), "top", false,
                        false, 0.0f, null, 0, 0, null, 0.0f, composer, 3456, 0, 4080,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            5 -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    val flash = step as DoStep.FlashScreen
                    val word = flash.word
                    val wordChanged = composer.changed(function) or composer.changedInstance(step)
                    var onWord = composer.rememberedValue()
                    if (wordChanged || onWord === Composer.Empty) {
                        onWord = DoStepEditorLambda2(4, step, function)
                        composer.updateRememberedValue(onWord)
                    }
                    FrostInput(
                        word, onWord as (String) -> Unit, Modifier.width(150.dp), "SLEEP", false,
                        false, 0.0f, null, 0, 0, null, 0.0f, composer, 3456, 0, 4080,
                    )
                    val durationMs = flash.durationMs
                    // Word and duration get separate remembered callbacks because each writes a
                    // different field of the same step.
                    val durationChanged = composer.changed(function) or composer.changedInstance(step)
                    var onDuration = composer.rememberedValue()
                    if (durationChanged || onDuration === Composer.Empty) {
                        onDuration = DoStepEditorLambda2(5, step, function)
                        composer.updateRememberedValue(onDuration)
                    }
                    SecondsBox(durationMs, onDuration as (Long) -> Unit, composer, 0)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            6 -> {
                // scope's changed state is resolved once here and reused for both CenteredKey
                // calls below.
                val flags = if ((changed and 6) == 0) changed or (if (composer.changed(scope)) 4 else 2) else changed
                if (composer.shouldExecute((flags and 19) != 18, flags and 1)) {
                    val audio = step as DoStep.PlayAudio
                    val asset = audio.asset
                    val assetChanged = composer.changed(function) or composer.changedInstance(step)
                    var onAsset = composer.rememberedValue()
                    if (assetChanged || onAsset === Composer.Empty) {
                        onAsset = DoStepEditorLambda2(17, step, function)
                        composer.updateRememberedValue(onAsset)
                    }
                    FrostInput(
                        asset, onAsset as (String) -> Unit, Modifier.width(150.dp), "drop.mp3", false,
                        false, 0.0f, null, 0, 0, null, 0.0f, composer, 3456, 0, 4080,
                    )
                    val keyFlags = flags and 14 or 48
                    CenteredKey(scope, "volume", composer, keyFlags)
                    // Volume is kept as a fraction and shown as a whole percentage. For example,
                    // 0.754 × 100 = 75.4, which shows as "75".
                    val volumeText = (audio.volume * 100).roundToInt().toString()
                    val volumeChanged = composer.changed(function) or composer.changedInstance(step)
                    var onVolume = composer.rememberedValue()
                    if (volumeChanged || onVolume === Composer.Empty) {
                        onVolume = DoStepEditorLambda2(1, step, function)
                        composer.updateRememberedValue(onVolume)
                    }
                    NumberField(volumeText, onVolume as (String) -> Unit, null, "%", 64, false, 0, composer, 27648, 100)
                    CenteredKey(scope, "loop", composer, keyFlags)
                    val looped = audio.looped
                    val loopChanged = composer.changed(function) or composer.changedInstance(step)
                    var onLoop = composer.rememberedValue()
                    if (loopChanged || onLoop === Composer.Empty) {
                        onLoop = DoStepEditorLambda2(2, step, function)
                        composer.updateRememberedValue(onLoop)
                    }
                    FrostToggle(looped, onLoop as (Boolean) -> Unit, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
            }

            7 -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    val asset = (step as DoStep.StopAudio).asset
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    var onAsset = composer.rememberedValue()
                    if (stepChanged || onAsset === Composer.Empty) {
                        onAsset = DoStepEditorLambda2(13, step, function)
                        composer.updateRememberedValue(onAsset)
                    }
                    // The placeholder tells the user that a blank asset stops every playing asset.
                    FrostInput(
                        asset, onAsset as (String) -> Unit, Modifier.width(150.dp),
                        "drop.mp3, blank stops all", false, false, 0.0f, null, 0, 0, null, 0.0f, composer, 3456, 0,
                        4080,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }

            else -> {
                // Any classId outside 0 to 7 lands here and treats step as a PlayVideo.
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    val pattern = (step as DoStep.PlayVideo).pattern
                    val stepChanged = composer.changed(function) or composer.changedInstance(step)
                    var onPattern = composer.rememberedValue()
                    if (stepChanged || onPattern === Composer.Empty) {
                        onPattern = DoStepEditorLambda2(9, step, function)
                        composer.updateRememberedValue(onPattern)
                    }
                    FrostInput(
                        pattern, onPattern as (String) -> Unit, Modifier.width(200.dp),
                        "videos/* or scene.mp4", false, false, 0.0f, null, 0, 0, null, 0.0f, composer, 3456, 0,
                        4080,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
