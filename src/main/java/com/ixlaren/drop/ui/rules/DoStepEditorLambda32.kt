/*
 * Shows the edit fields for one of several simple step kinds inside a flow row. classId picks the
 * kind, and step is cast to the matching DoStep subtype, so a classId that does not match the
 * step's real type throws ClassCastException. Each field gets a value read from the step and a
 * callback built by DoStepEditorInputChange from a selector number, the step and function. Each
 * callback is remembered keyed on function and step.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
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
@Composable
fun FlowRowScope.DoStepEditorLambda32(
    classId: Int,
    step: DoStep,
    function: (DoStep) -> Unit,
) {
    // classId 0 through 7 each pick a fixed kind, and any other value, negatives included, falls
    // to the else branch and is cast as PlayVideo.
    when (classId) {
        0 -> {
            val wait = step as DoStep.Wait
            val durationMs = wait.durationMs
            // Keying remember on step rebuilds the callback whenever a new step value arrives, so
            // an edit is never applied to an older copy of the step.
            val onDuration = remember(function, step) { DoStepEditorInputChange(15, step, function) }
            SecondsBox(durationMs, onDuration)
            CenteredKey("up to")
            // A null maxMs shows an empty field rather than a number, so having no upper bound
            // looks different from a bound of zero.
            val maxText = wait.maxMs?.let { formatSeconds(it) } ?: ""
            val onMax = remember(function, step) { DoStepEditorInputChange(16, step, function) }
            NumberField(maxText, onMax, suffix = "s", width = 64.dp)
        }

        1 -> {
            CenteredKey("give up after")
            val blink = step as DoStep.WaitBlink
            // Unlike the Wait upper bound, a null timeout is shown as "0" here, never as a blank
            // field.
            val timeoutText = blink.timeoutMs?.let { formatSeconds(it) } ?: "0"
            val onTimeout = remember(function, step) { DoStepEditorInputChange(10, step, function) }
            NumberField(timeoutText, onTimeout, suffix = "s, 0 waits forever", width = 64.dp)
        }

        2 -> {
            val volume = step as DoStep.AdjustSystemVolume
            // byPercent is rounded to a whole number for display, with roundToInt sending halves
            // upward, so 2.5 shows as 3 and -2.5 as -2.
            val percent = volume.byPercent.roundToInt().toLong()
            val onPercent = remember(function, step) { DoStepEditorInputChange(11, step, function) }
            SignedNumberField(percent, onPercent, "% points", 72.dp)
        }

        3 -> {
            val chaster = step as DoStep.ChasterAddTime
            // Seconds are shown as the raw integer text without going through formatSeconds,
            // unlike the other duration fields in this function.
            val secondsText = chaster.seconds.toString()
            val onSeconds = remember(function, step) { DoStepEditorInputChange(7, step, function) }
            NumberField(secondsText, onSeconds, suffix = "seconds", width = 84.dp)
        }

        4 -> {
            val marker = step as DoStep.Marker
            val name = marker.name
            val onName = remember(function, step) { DoStepEditorInputChange(14, step, function) }
            FrostInput(name, onName, Modifier.width(150.dp), "top")
        }

        5 -> {
            val flash = step as DoStep.FlashScreen
            val word = flash.word
            // This case builds two separate callbacks, with selector 4 for the word and 5 for the
            // duration, each keyed on the same step.
            val onWord = remember(function, step) { DoStepEditorInputChange(4, step, function) }
            FrostInput(word, onWord, Modifier.width(150.dp), "SLEEP")
            val durationMs = flash.durationMs
            val onDuration = remember(function, step) { DoStepEditorInputChange(5, step, function) }
            SecondsBox(durationMs, onDuration)
        }

        6 -> {
            val audio = step as DoStep.PlayAudio
            val asset = audio.asset
            val onAsset = remember(function, step) { DoStepEditorInputChange(17, step, function) }
            FrostInput(asset, onAsset, Modifier.width(150.dp), "drop.mp3")
            CenteredKey("volume")
            // volume is scaled by 100 and rounded for display, so a stored 0.5 shows as "50" next
            // to the "%" suffix.
            val volumeText = (audio.volume * 100).roundToInt().toString()
            val onVolume = remember(function, step) { DoStepEditorInputChange(1, step, function) }
            NumberField(volumeText, onVolume, suffix = "%", width = 64.dp)
            CenteredKey("loop")
            val looped = audio.looped
            val onLoop = remember(function, step) { DoStepEditorInputChange(2, step, function) }
            FrostToggle(looped, onLoop)
        }

        7 -> {
            val stop = step as DoStep.StopAudio
            val asset = stop.asset
            val onAsset = remember(function, step) { DoStepEditorInputChange(13, step, function) }
            // The asset text here uses selector 13, while the PlayAudio asset uses 17, so the two
            // asset fields go through different callbacks.
            FrostInput(asset, onAsset, Modifier.width(150.dp), "drop.mp3, blank stops all")
        }

        else -> {
            // Reached by every classId outside 0..7.
            val video = step as DoStep.PlayVideo
            val pattern = video.pattern
            val onPattern = remember(function, step) { DoStepEditorInputChange(9, step, function) }
            FrostInput(pattern, onPattern, Modifier.width(200.dp), "videos/* or scene.mp4")
        }
    }
}
