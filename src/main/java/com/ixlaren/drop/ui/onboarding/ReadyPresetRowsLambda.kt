package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.rememberComposableLambda

import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.ValueTone
import com.ixlaren.drop.ui.home.HomeNeedsLambda

import kotlin.math.roundToInt

class ReadyPresetRowsLambda(
    val notificationsAllowed: Boolean,
    val overlayAllowed: Boolean,
    val selectedIds: Set<String>,
    val modelState: ModelState,
    val sleepWord: String,
    val modelQueued: Boolean,
    val onFix: Function0<Unit>,
) : Function3<ColumnScope, Composer, Int, Unit> {

    override fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            // Keeps the order of Presets.all, not of selectedIds; ids with no matching preset are
            // dropped.
            val selected = Presets.all.filter { selectedIds.contains(it.id) }

            composer.startReplaceGroup(-921763282)
            selected.forEachIndexed { index, preset ->
                val needsFix = preset.needs == Presets.Needs.Nsfw && modelState is ModelState.Failed
                val title = preset.title

                // ocr-redact shows a readback built from the sleep word instead of the preset's
                // fixed text.
                val summary = if (preset.id == "ocr-redact") Presets.sleepReadback(sleepWord) else preset.readback
                val icon = when (preset.id) {
                    "ocr-redact" -> FrostIcons.text
                    "unlock-affirm" -> FrostIcons.unlock
                    "nsfw-pixelate" -> FrostIcons.eye
                    "flash-affirm" -> FrostIcons.flash
                    else -> FrostIcons.spin
                }

                // Only presets that need the NSFW model show the model's state
                val state = if (preset.needs != Presets.Needs.Nsfw) {
                    null
                } else {
                    // Progress is a fraction shown as a rounded percent, e.g. 0.427 gives "43%";
                    // null progress shows "downloading".
                    when (modelState) {
                        is ModelState.Ready -> "ready"
                        is ModelState.Downloading -> modelState.progress?.let { "${(it * 100).roundToInt()}%" } ?: "downloading"
                        is ModelState.Failed -> "download failed"
                        ModelState.Missing -> if (modelQueued) "queued" else "needs the model"
                    }
                }

                // Tone follows the model state for every preset, including presets whose state
                // text is null.
                val tone = when (modelState) {
                    is ModelState.Failed -> ValueTone.Err
                    is ModelState.Ready -> ValueTone.Acc
                    else -> ValueTone.Mut
                }

                val trailing: ComposableLambda?
                if (needsFix) {
                    // Each branch opens its own keyed group, the empty one included, so the
                    // composer can tell which branch ran between recompositions.
                    composer.startReplaceGroup(-1577737962)
                    trailing = rememberComposableLambda(-599055392, HomeNeedsLambda(11, onFix), composer)
                    composer.endReplaceGroup()
                } else {
                    composer.startReplaceGroup(-1577541081)
                    composer.endReplaceGroup()
                    trailing = null
                }

                FrostRow(title, null, summary, icon, true, state, tone, false, null, trailing, false, index == 0, false, false, composer, 24576, 0, 13698)
            }
            composer.endReplaceGroup()

            if (!notificationsAllowed) {
                composer.startReplaceGroup(1491155210)
                // This is treated as the first row only when no preset rows come before it.
                FrostRow("Notifications", null, null, FrostIcons.bell, false, null, null, false, null, notificationsTrailing, false, selected.isEmpty(), false, false, composer, 805309446, 0, 13814)
            } else {
                composer.startReplaceGroup(1487075331)
            }
            composer.endReplaceGroup()

            if (!overlayAllowed) {
                composer.startReplaceGroup(1491436783)
                // This is the first row only when there are no preset rows and the notifications
                // row is hidden.
                FrostRow("Draw over apps", null, null, FrostIcons.window, false, null, null, false, null, overlayTrailing, false, selected.isEmpty() && notificationsAllowed, false, false, composer, 805309446, 0, 13814)
            } else {
                composer.startReplaceGroup(1487075331)
            }
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
