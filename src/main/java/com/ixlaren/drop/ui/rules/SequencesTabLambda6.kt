/*
 * Composable content for a naming sheet, with the body picked by classId and all bodies sharing
 * one name state and two callbacks. Id 2 draws a text field bound to that state and a footer
 * holding a Cancel button and this class's id 1 Import button. Ids 0 and 1 and the fallback each
 * draw a Primary button. Each button's handler is a SequencesTabLambda7 cached in the composer and
 * rebuilt when its tracked inputs change. The secondary constructors fix the id at 2 or 3 and
 * differ only in parameter order.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import com.ixlaren.drop.ui.DropAppLambda2
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.SheetFooter
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function3
import kotlin.text.isBlank

@Suppress("UNCHECKED_CAST")
class SequencesTabLambda6(private val onNameChange: Function1<String?, Unit>, private val onAction: Function0<Unit>, private val name: MutableState<String>, private val classId: Int) : Function3<Any?, Any?, Any?, Any?> {
    /**
     * This order of parameters selects id 2, the text field with its footer.
     */
    constructor(name: MutableState<String>, onAction: Function0<Unit>, onNameChange: Function1<String?, Unit>) : this(onNameChange, onAction, name, 2)

    /**
     * This order selects id 3, which falls to the else branch and draws the "Done" button.
     */
    constructor(onNameChange: Function1<String?, Unit>, name: MutableState<String>, onAction: Function0<Unit>) : this(onNameChange, onAction, name, 3)

    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (classId) {
        0 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                // The cached handler is rebuilt only when onNameChange or onAction differs from
                // the previous composition; name is not a key here, but the handler holds the same
                // state object.
                val invalid = composer.changed(onNameChange) or composer.changed(onAction)
                var onClick = composer.rememberedValue()
                // Composer.Empty marks a slot that has nothing remembered yet, so the first
                // composition always builds the handler.
                if (invalid || onClick === Composer.Empty) {
                    onClick = SequencesTabLambda7(onNameChange, onAction, name, 0)
                    composer.updateRememberedValue(onClick)
                }
                // The eighth argument is true only when the name has a non-whitespace character,
                // so "" or "   " gives false. Reading name.value here also recomposes this button
                // whenever the name changes.
                FrostButton("Rename", onClick as Function0<Unit>, null, ButtonVariant.Primary, null, null, false, name.value.isBlank().not(), composer, 3078, 116)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        1 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                val invalid = composer.changed(onNameChange) or composer.changed(onAction)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = SequencesTabLambda7(onNameChange, onAction, name, 1)
                    composer.updateRememberedValue(onClick)
                }
                // Import passes a constant false in the position where Rename passes its non-blank
                // check.
                FrostButton("Import", onClick as Function0<Unit>, null, ButtonVariant.Primary, null, null, false, false, composer, 3078, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        2 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                val value = name.value
                var onValueChange = composer.rememberedValue()
                // This handler is remembered with no change keys, so it is built once for this
                // slot and stays tied to the same name state.
                if (onValueChange === Composer.Empty) {
                    onValueChange = DropAppLambda2(21, name)
                    composer.updateRememberedValue(onValueChange)
                }
                DropTextField(value, onValueChange as Function1<String, Unit>, null, "name for your copy", null, 0, false, false, false, composer, 3120, 500)
                // The footer's first slot is SequencesTabLambda5 with id 5, which reaches that
                // class's else branch and draws a Ghost "Cancel" calling onAction. The second slot
                // is this class with id 1. The fixed integer keys keep each lambda's identity
                // stable across recompositions.
                SheetFooter(
                    null,
                    rememberComposableLambda(1637760489, SequencesTabLambda5(5, onAction), composer),
                    rememberComposableLambda(-58262870, SequencesTabLambda6(onNameChange, onAction, name, 1), composer),
                    composer,
                    432,
                    1,
                )
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        else -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                // Unlike ids 0 and 1, this branch also treats a change of the name state object as
                // a reason to rebuild the handler.
                val invalid = composer.changed(onNameChange) or composer.changed(name) or composer.changed(onAction)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    onClick = SequencesTabLambda7(onNameChange, onAction, name, 2)
                    composer.updateRememberedValue(onClick)
                }
                FrostButton("Done", onClick as Function0<Unit>, null, ButtonVariant.Primary, null, null, false, false, composer, 3078, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
