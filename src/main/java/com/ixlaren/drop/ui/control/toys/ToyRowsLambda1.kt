/*
 * Builds one of several small toy-row button contents for a composer, picked by classId and wired
 * to a shared action callback. Each button case keeps its click handler in the composer's
 * remembered slot, so later recompositions reuse the same handler until action changes. Case 0
 * instead hands the callback straight to WhileStarted.
 */
package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.market.MarketHomeLambda1

/**
 * classId 1 gives the primary Create a Share button with a plus icon, 2 gives Open, 0 goes to
 * WhileStarted, and any other value gives Manage….
 */
class ToyRowsLambda1(val classId: Int, val action: (Any?) -> Unit) : Function2<ComposerImpl, Int, Unit> {

    override fun invoke(compose: ComposerImpl, i: Int) {
        when (classId) {
            1 -> {
                val typed = action
                // With i = 2 the low two bits equal 2, so false goes to shouldExecute; when it
                // declines, skipToGroupEnd skips the body instead of emitting the button again.
                @Suppress("UNCHECKED_CAST") run { if (compose.shouldExecute(i and 3 != 2, i and 1)) { val dirty0 = compose.changed(typed)
                var rememberedValue1: Any? = compose.rememberedValue()
                // A new handler is built only when action changed or the slot still holds
                // Composer.Empty, as on first composition; otherwise the stored handler is reused.
                if (dirty0 || rememberedValue1 === Composer.Empty) {
                    rememberedValue1 = MarketHomeLambda1(3, typed)
                    compose.updateRememberedValue(rememberedValue1)
                }
                FrostButton("Create a Share", rememberedValue1 as Function0<Unit>, null, ButtonVariant.Primary, null, FrostIcons.plus, false, false, compose, 199686, 212) } else { compose.skipToGroupEnd() } }
            }
            2 -> {
                val typed = action
                @Suppress("UNCHECKED_CAST") run { if (compose.shouldExecute(i and 3 != 2, i and 1)) { val dirty0 = compose.changed(typed)
                var rememberedValue1: Any? = compose.rememberedValue()
                if (dirty0 || rememberedValue1 === Composer.Empty) {
                    rememberedValue1 = MarketHomeLambda1(10, typed)
                    compose.updateRememberedValue(rememberedValue1)
                }
                FrostButton("Open", rememberedValue1 as Function0<Unit>, null, null, ButtonSize.Small, null, false, false, compose, 24582, 236) } else { compose.skipToGroupEnd() } }
            }
            0 -> WhileStarted(action, compose, AnchoredGroupPath.updateChangedFlags(1))
            else -> {
                val typed = action
                @Suppress("UNCHECKED_CAST") run { if (compose.shouldExecute(i and 3 != 2, i and 1)) { val dirty0 = compose.changed(typed)
                var rememberedValue1: Any? = compose.rememberedValue()
                if (dirty0 || rememberedValue1 === Composer.Empty) {
                    rememberedValue1 = MarketHomeLambda1(11, typed)
                    compose.updateRememberedValue(rememberedValue1)
                }
                FrostButton("Manage…", rememberedValue1 as Function0<Unit>, null, null, ButtonSize.Small, null, false, false, compose, 24582, 236) } else { compose.skipToGroupEnd() } }
            }
        }
    }

}
