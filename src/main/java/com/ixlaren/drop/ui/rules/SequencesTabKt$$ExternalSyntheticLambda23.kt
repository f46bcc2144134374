/*
 * Draws the body of a sheet for entering a name, in one of two layouts chosen by $r8$classId. Both
 * branches bind a text input to the String in the MutableState f$1 through a change handler
 * remembered in the composer. They then add a footer whose first slot wraps the cancel action and
 * whose second wraps the confirm callback with that same state. Branch 0 adds a "Name" label and
 * passes f$0 as the input's text argument. Branch 1 passes the fixed text "name" there and hands
 * f$0 to its confirm lambda instead.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.`Composer$Companion`
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.Utils_jvmKt

import com.ixlaren.drop.effects.`EffectRenderersKt$$ExternalSyntheticLambda1`
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.settings.`ModelSheetKt$$ExternalSyntheticLambda3`

class `SequencesTabKt$$ExternalSyntheticLambda23` : Function3<Any?, Any?, Any?, Any?> {
    // Selects which of the merged lambda bodies runs in invoke
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$1`: MutableState<*>
    @JvmField val `f$2`: Function0<*>?
    @JvmField val `f$0`: String?
    @JvmField val `f$3`: Function1<*, *>?

    constructor(nameState: MutableState<*>, onCancel: Function0<*>?, label: String?, onConfirm: Function1<*, *>?) {
        `$r8$classId` = 1
        `f$1` = nameState
        `f$2` = onCancel
        `f$0` = label
        `f$3` = onConfirm
    }

    /**
     * The scope argument is not read in either branch; only the composer and changed flags are
     * used.
     */
    override fun invoke(scope: Any?, composerValue: Any?, changedValue: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val composer = composerValue as ComposerImpl
                val changed = changedValue as Int
                // (changed and 0x11) != 16 is false only when bit 4 is set and bit 0 clear, as for
                // changed = 16; changed = 17 or 0 gives true.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    FormatKt.SectionLabel("Name", null, null, null, false, composer, 6, 30)
                    val state = `f$1`
                    val value = state.value as String?
                    var onValueChange = composer.rememberedValue()
                    // On first composition the slot is Empty, so a handler capturing the state is
                    // built and stored, and later passes get the same instance back; remembered
                    // slots must be read in the same order on every pass.
                    if (onValueChange === `Composer$Companion`.Empty) {
                        onValueChange = `LevelSheetKt$$ExternalSyntheticLambda0`(29, state)
                        composer.updateRememberedValue(onValueChange)
                    }
                    // The handler is cast back to Function1 because rememberedValue returns an
                    // untyped value.
                    FormatKt.FrostInput_JBxFVLo(value, onValueChange as Function1<*, *>?, null, `f$0`, false, false,
                            0.0f, null, 0, 0, null, 0.0f, composer, 48, 0, 4084)
                    val onCancel = `f$2`
                    // Each footer slot is a remembered composable lambda with its own fixed key,
                    // and the confirm lambda also receives onCancel and the state alongside the
                    // confirm callback.
                    FormatKt.SheetFooter(null,
                            Utils_jvmKt.rememberComposableLambda(-949897179,
                            `SequencesTabKt$$ExternalSyntheticLambda5`(0, onCancel), composer),
                            Utils_jvmKt.rememberComposableLambda(-188015868,
                            `SequencesTabKt$$ExternalSyntheticLambda6`(`f$3`, onCancel, state, 0), composer), composer,
                            432, 1)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
            else -> {
                val composer = composerValue as ComposerImpl
                val changed = changedValue as Int
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val state = `f$1`
                    val value = state.value as String?
                    var onValueChange = composer.rememberedValue()
                    if (onValueChange === `Composer$Companion`.Empty) {
                        // The same remember pattern as branch 0, but with a different handler
                        // class that also captures the state.
                        onValueChange = `ModelSheetKt$$ExternalSyntheticLambda3`(4, state)
                        composer.updateRememberedValue(onValueChange)
                    }
                    FormatKt.FrostInput_JBxFVLo(value, onValueChange as Function1<*, *>?, null, "name", false, false,
                            0.0f, null, 0, 0, null, 0.0f, composer, 3120, 0, 4084)
                    // Here the cancel lambda captures f$2 directly, and the confirm lambda gets
                    // f$0, f$3 and the state but not onCancel.
                    FormatKt.SheetFooter(null,
                            Utils_jvmKt.rememberComposableLambda(1128548260,
                            `SequencesTabKt$$ExternalSyntheticLambda5`(17, `f$2`), composer),
                            Utils_jvmKt.rememberComposableLambda(-1055727677,
                            `EffectRenderersKt$$ExternalSyntheticLambda1`(`f$0`, `f$3`, state, 20), composer), composer,
                            432, 1)
                } else {
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

    /**
     * Builds branch 0 with the same field layout as the other constructor, so swapping the two
     * constructors would swap the layouts while every cast still succeeded.
     */
    constructor(label: String?, nameState: MutableState<*>, onCancel: Function0<*>?, onConfirm: Function1<*, *>?) {
        `$r8$classId` = 0
        `f$0` = label
        `f$1` = nameState
        `f$2` = onCancel
        `f$3` = onConfirm
    }
}
