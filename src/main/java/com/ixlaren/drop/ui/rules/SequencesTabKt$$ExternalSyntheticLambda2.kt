package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.`Modifier$Companion`

import com.ixlaren.drop.online.ItchState
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FormatKt

class `SequencesTabKt$$ExternalSyntheticLambda2` : Function2<Any?, Any?, Any?> {
    // Selects which of the merged lambda bodies runs in invoke
    @JvmField val `$r8$classId`: Int
    @JvmField val `f$0`: String?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Boolean
    /**
     * Busy flag in branch 1; the button receives its negation, so that argument is false while
     * busy.
     */
    @JvmField val `f$3`: Boolean
    @JvmField val `f$4`: Function0<*>?
    @JvmField val `f$5`: Function0<*>?
    @JvmField val `f$6`: Function0<*>?
    @JvmField val `f$7`: Function0<*>?
    @JvmField val `f$8`: Any?

    constructor(
        name: String?,
        list: List<*>?,
        firstFlag: Boolean,
        secondFlag: Boolean,
        primaryAction: Function0<*>?,
        secondaryAction: Function0<*>?,
        thirdAction: Function0<*>?,
        fourthAction: Function0<*>?,
        fifthAction: Function0<*>?,
        changed: Int
    ) {
        `$r8$classId` = 0
        `f$0` = name
        `f$1` = list
        `f$2` = firstFlag
        `f$3` = secondFlag
        `f$4` = primaryAction
        `f$5` = secondaryAction
        `f$6` = thirdAction
        `f$7` = fourthAction
        `f$8` = fifthAction
    }

    override fun invoke(composerValue: Any?, changedValue: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val list = `f$1` as List<*>?
                val function = `f$8` as Function0<*>?
                val composer = composerValue as ComposerImpl
                // The changed flags here come from the fixed value 1 rather than from any stored
                // field.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                RulesTabKt.SequenceRow(`f$0`, list, `f$2`, `f$3`, `f$4`, `f$5`, `f$6`, `f$7`, function, composer,
                        updateChangedFlags)
                return Unit
            }
            else -> {
                val state = `f$1` as ItchState?
                val text = `f$8` as String?
                val composer = composerValue as ComposerImpl
                val changed = changedValue as Int
                // The body runs only if shouldExecute agrees; with changed = 2 the first argument
                // is false and bit 0 is 0, while changed = 3 makes the first argument true and
                // sets bit 0.
                if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
                    val isOwned = `f$2`
                    val isBusy = `f$3`
                    // The rows' content is a remembered composable lambda capturing the owned
                    // flag, name, state, text, three actions and busy flag, so those values reach
                    // the rows without being passed to FrostRows itself.
                    FormatKt.FrostRows(null, false,
                            Utils_jvmKt.rememberComposableLambda(79236089,
                            `DoStepEditorKt$$ExternalSyntheticLambda42`(isOwned, `f$0`, state, text, `f$5`, `f$6`, `f$7`,
                            isBusy), composer), composer, 384, 3)
                    // Both branches open a replace group with distinct keys and share the single
                    // end call below, so any new branch needs its own startReplaceGroup to keep
                    // groups balanced.
                    if (!isOwned) {
                        composer.startReplaceGroup(-22490744)
                        // 6f is the height given to the spacer that separates the rows from the
                        // button.
                        OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(`Modifier$Companion`.`$$INSTANCE`, 6f))
                        val variant = ButtonVariant.Ghost
                        FormatKt.FrostButton("I already bought it", `f$4`, null, variant, null, null, true, !isBusy,
                                composer, 1575942, 52)
                    } else {
                        composer.startReplaceGroup(-26366519)
                    }
                    composer.end(false)
                } else {
                    // When skipped, the composer jumps past this group and nothing in it is
                    // redrawn.
                    composer.skipToGroupEnd()
                }
                return Unit
            }
        }
    }

    /**
     * Builds branch 1, with fields assigned out of parameter order; for example onAlreadyBought
     * goes to f$4, which branch 1 passes to the button.
     */
    constructor(
        isOwned: Boolean,
        onAlreadyBought: Function0<*>?,
        isBusy: Boolean,
        name: String?,
        state: ItchState?,
        text: String?,
        firstAction: Function0<*>?,
        secondAction: Function0<*>?,
        thirdAction: Function0<*>?
    ) {
        `$r8$classId` = 1
        `f$2` = isOwned
        `f$4` = onAlreadyBought
        `f$3` = isBusy
        `f$0` = name
        `f$1` = state
        `f$8` = text
        `f$5` = firstAction
        `f$6` = secondAction
        `f$7` = thirdAction
    }
}
