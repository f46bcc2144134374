/*
 * Re-invokes one of three composables chosen by classId, casting the untyped captured arguments
 * back to the types that composable takes; the casts only hold when classId matches the argument
 * set it was captured with.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.effects.KnobControl
import com.ixlaren.drop.ui.rules.editor.Arch
import com.ixlaren.drop.ui.rules.editor.TriggerSheet
import kotlinx.serialization.json.JsonElement

/** Recompose callbacks that re-run [ConfirmDialog], [KnobControl] or [TriggerSheet] with the captured arguments. */
@Composable
fun KitLambda1(classId: Int, first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, flag: Boolean) {
        when (classId) {
            0 -> {
                // Arguments pass through in captured order, with flag last.
                ConfirmDialog(
                    first as String,
                    second as String,
                    third as String,
                    fourth as (() -> Unit),
                    fifth as (() -> Unit),
                    flag,
                )
            }

            1 -> {
                KnobControl(
                    first as Knob,
                    second as JsonElement?,
                    flag,
                    third as ((JsonElement) -> Unit),
                    fourth as (() -> Unit),
                    fifth as ((JsonElement?) -> Unit),
                )
            }

            else -> {
                // Here fifth is the string callback and fourth the plain callback, so the two are
                // passed swapped relative to the other branches.
                TriggerSheet(
                    first as String,
                    second as Arch,
                    third as Settings,
                    fifth as ((String) -> Unit),
                    fourth as (() -> Unit),
                    flag,
                )
            }
        }
}
