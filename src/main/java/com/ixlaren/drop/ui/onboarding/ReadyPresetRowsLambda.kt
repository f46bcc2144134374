/*
 * Builds one row per selected preset, then a row for each permission not yet granted. The model
 * state sets the value text and the tone. A preset that needs the NSFW model gets a Retry button
 * calling onFix when the download failed.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composable

import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.ValueTone

import kotlin.math.roundToInt

@Composable
fun ReadyPresetRowsLambda(
    notificationsAllowed: Boolean,
    overlayAllowed: Boolean,
    selectedIds: Set<String>,
    modelState: ModelState,
    sleepWord: String,
    modelQueued: Boolean,
    onFix: () -> Unit,
) {
        run {
            // Rows follow the order of Presets.all, not the set's order, and ids not found in
            // Presets.all are dropped.
            val selected = Presets.all.filter { selectedIds.contains(it.id) }

            selected.forEachIndexed { index, preset ->
                val needsFix = preset.needs == Presets.Needs.Nsfw && modelState is ModelState.Failed
                val title = preset.title

                // Only the ocr-redact summary is rebuilt around the sleep word.
                val summary = if (preset.id == "ocr-redact") Presets.sleepReadback(sleepWord) else preset.readback
                // Any preset id not listed here falls back to the spin icon.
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
                    when (modelState) {
                        is ModelState.Ready -> "ready"
                        is ModelState.Downloading -> modelState.progress?.let { "${(it * 100).roundToInt()}%" } ?: "downloading"
                        is ModelState.Failed -> "download failed"
                        ModelState.Missing -> if (modelQueued) "queued" else "needs the model"
                    }
                }

                // Tone follows the model state for every preset, including rows whose value is
                // null.
                val tone = when (modelState) {
                    is ModelState.Failed -> ValueTone.Err
                    is ModelState.Ready -> ValueTone.Acc
                    else -> ValueTone.Mut
                }

                val trailing: (@Composable () -> Unit)?
                if (needsFix) {
                    // A failed download offers a retry.
                    trailing = { FrostButton("Retry", onFix, variant = ButtonVariant.Secondary, size = ButtonSize.Small) }
                } else {
                    trailing = null
                }

                FrostRow(title, subtitle = summary, icon = icon, active = true, value = state, tone = tone, trailing = trailing, first = index == 0)
            }

            if (!notificationsAllowed) {
                // This row is marked first only when no preset rows were drawn above it.
                FrostRow("Notifications", icon = FrostIcons.bell, trailing = { PermissionStatus() }, first = selected.isEmpty())
            }

            if (!overlayAllowed) {
                // Marked first only when no presets and no notification row come before it;
                // notificationsAllowed true means that row was skipped.
                FrostRow("Draw over apps", icon = FrostIcons.window, trailing = { PermissionStatus() }, first = selected.isEmpty() && notificationsAllowed)
            }
        }
}
