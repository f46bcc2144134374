/*
 * Implements a two-argument composable body that carries two Int slots and two untyped slots, with
 * classId choosing which composable to call. invoke treats its first argument as the Composer and,
 * in case 0, its second as the changed bits. The constructors only reorder arguments into
 * intSlot0, anySlot1, intSlot2 and anySlot3, so the slot types must match the case, or the casts
 * in invoke throw. Case 0 guards its body with shouldExecute and remembers its close callback. The
 * other cases pass their stored ints straight on as arguments or flags.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.BellButton
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.market.FieldLabel
import com.ixlaren.drop.ui.onboarding.SetupExit

// Composable content for several call sites, selected by classId.
class DropAppSyntheticLambda3(
    private val classId: Int,
    private val intSlot0: Int,
    private val anySlot1: Any?,
    private val intSlot2: Int,
    private val anySlot3: Any?,
) : (Any?, Any?) -> Unit {

    /**
     * Case 0: the two ints go to intSlot0 and intSlot2, the link to anySlot1 and the state to
     * anySlot3.
     */
    constructor(i: Int, link: AppLink, i1: Int, state: MutableState<*>) : this(0, i, link, i1, state)
    /**
     * Case 1: the Modifier goes to anySlot3 and the trailing Int to intSlot2, which case 1 uses as
     * its changed flags.
     */
    constructor(i: Int, function: () -> Unit, modifier: Modifier, i1: Int) : this(1, i, function, i1, modifier)
    /**
     * The last Int is classId; the objects go to anySlot1 and anySlot3, and the other two ints
     * keep their order.
     */
    constructor(o: Any?, o1: Any?, i: Int, i1: Int, i2: Int) : this(i2, i, o, i1, o1)

    override fun invoke(p1: Any?, p2: Any?) {
        when (classId) {
            0 -> {
                val link = anySlot1 as AppLink
                @Suppress("UNCHECKED_CAST") val preview = anySlot3 as MutableState<SetupExit?>
                val composer = p1 as Composer
                val changed = p2 as Int
                // shouldExecute decides from the changed bits whether the body runs; otherwise
                // skipToGroupEnd leaves the group as it was.
                if (composer.shouldExecute(changed and 3 != 2, changed and 1)) {
                    // With no preview, powerOn is false and fireRuleId is null.
                    val powerOn = preview.value?.powerOn == true
                    val fireRuleId = preview.value?.fireRuleId
                    // Remembered once per composition slot
                    var onClose = composer.rememberedValue()
                    // Storing the lambda in the slot keeps the same instance across
                    // recompositions, so DropApp receives an unchanged onClose.
                    if (onClose === Composer.Empty) {
                        onClose = { preview.value = null }
                        composer.updateRememberedValue(onClose)
                    }
                    @Suppress("UNCHECKED_CAST")
                    DropApp(
                        intSlot0,
                        link,
                        intSlot2,
                        powerOn,
                        fireRuleId,
                        onClose as () -> Unit,
                        composer,
                        6 shl 15,
                    )
                } else composer.skipToGroupEnd()
            }
            1 -> {
                @Suppress("UNCHECKED_CAST") val open = anySlot1 as () -> Unit
                val modifier = anySlot3 as Modifier
                val composer = p1 as Composer
                // Here intSlot0 is the first argument, and intSlot2 with its lowest bit set
                // becomes the changed flags; cases 2 and else use the opposite roles.
                BellButton(
                    intSlot0,
                    open,
                    modifier,
                    composer,
                    updateChangedFlags(intSlot2 or 0x1),
                )
            }
            2 -> {
                val modifier = anySlot1 as Modifier
                @Suppress("UNCHECKED_CAST") val cell = anySlot3 as (@Composable () -> Unit)
                val composer = p1 as Composer
                // intSlot0 gives the flags and intSlot2 is passed as the last argument; p2 is not
                // read in this case.
                ChipFlow(
                    modifier,
                    cell,
                    composer,
                    updateChangedFlags(intSlot0 or 0x1),
                    intSlot2,
                )
            }
            else -> {
                val name = anySlot1 as String
                val tapped = anySlot3 as String
                val composer = p1 as Composer
                // Uses the same int layout as case 2: intSlot0 feeds the flags and intSlot2 is
                // passed last.
                FieldLabel(
                    name,
                    tapped,
                    composer,
                    updateChangedFlags(intSlot0 or 0x1),
                    intSlot2,
                )
            }
        }
    }
}
