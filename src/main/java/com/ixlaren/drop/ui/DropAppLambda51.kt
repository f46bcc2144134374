/*
 * Each branch, chosen by classId, casts the argument to the type it expects and then acts on the
 * shared DropAppActions. Some branches switch navigation states, one opens a setup overlay, one
 * adds a lazy list item, and others post messages. Most branches return Unit, while branch 3 and
 * else return a MarketHomeOnDispose built on the same actions object.
 */
package com.ixlaren.drop.ui

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.internal.ComposableLambdaImpl
import com.ixlaren.drop.ui.control.ControlSheets
import com.ixlaren.drop.ui.market.MarketHomeOnDispose
import com.ixlaren.drop.ui.market.MarketNav
import com.ixlaren.drop.ui.onboarding.SetupPath
import com.ixlaren.drop.ui.rules.RulesHomeLambda7

// One-argument callbacks of DropApp that act on its actions object, chosen by classId.
class DropAppLambda51(
    private val dropActions: DropAppActions,
    private val classId: Int,
) : Function1<Any?, Any?> {

    override fun invoke(arg: Any?): Any? {
        // An argument of the wrong type makes the cast throw ClassCastException before any state
        // changes.
        when (classId) {
            0 -> {
                val actions: List<com.ixlaren.drop.core.model.Action> =
                    arg as List<com.ixlaren.drop.core.model.Action>
                // The current screen is saved as the return target only when no overlay is open
                // and we are not already on Settings. For example, from Market with no overlay it
                // saves Market; from Settings it saves null.
                dropActions.settingsReturnState.value =
                    if (dropActions.overlayState.value == null && dropActions.screenState.value !=
                        NavScreen.Settings
                    ) dropActions.screenState.value
                    else null
                dropActions.overlayState.value = null
                // The counter in first grows on each call, so even an identical action list gives
                // a new value. For example, (3, old) becomes (4, actions).
                dropActions.settingsNavState.value =
                    dropActions.settingsNavState.value.first + 1 to actions
                dropActions.screenState.value = NavScreen.Settings
            }
            1 -> {
                val keySerial: String =
                    arg as String
                // The control sheet and overlay are closed before the screen switches to Market.
                ControlSheets._open.value = null
                dropActions.overlayState.value = null
                dropActions.marketNavState.value = MarketNav("user", keySerial)
                // This bump follows the MarketNav write, so repeating the same user and key still
                // gives a change that can be seen.
                dropActions.marketNavSeqState.intValue += 1
                dropActions.screenState.value = NavScreen.Market
            }
            2 -> {
                // SetupPath.Control maps to 11, and every other path maps to 21.
                dropActions.overlayState.value =
                    Overlay.Setup(
                        if (arg as SetupPath == SetupPath.Control) 11 else 21,
                    )
            }
            3 -> {
                return MarketHomeOnDispose(dropActions, 0)
            }
            4 -> {
                val lazyContent: LazyListIntervalContent =
                    arg as LazyListIntervalContent
                // Adds exactly one item with the key "banners".
                lazyContent.item(
                    key = "banners",
                    content = ComposableLambdaImpl(RulesHomeLambda7(dropActions, 0), true, -1438876137),
                )
            }
            5 -> {
                // A null argument fails this non-null cast, while branches 6 and 7 skip null
                // without posting anything.
                dropActions.message(arg as String)
            }
            6 -> {
                (arg as String?)?.let {
                    dropActions.message(it)
                }
            }
            7 -> {
                (arg as String?)?.let {
                    dropActions.message(it)
                }
            }
            else -> {
                // Unknown ids return a dispose handle built with 3, not Unit.
                return MarketHomeOnDispose(dropActions, 3)
            }
        }
        return Unit
    }
}
