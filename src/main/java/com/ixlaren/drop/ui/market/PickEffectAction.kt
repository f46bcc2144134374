/*
 * Click handler that passes the captured effect to the callback. Both variant branches make the
 * same call, so the variant does not change the result.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.ui.effects.PickableEffect

/** Hands the captured effect to the given callback. */
class PickEffectAction(
        private val effect: (PickableEffect) -> Unit,
        private val pack: PickableEffect,
        private val variant: Int,
) : Function0<Unit> {
        override fun invoke() {
            when (variant) {
                0 -> run { effect(pack) }
                else -> run { effect(pack) }
            }
        }
}
