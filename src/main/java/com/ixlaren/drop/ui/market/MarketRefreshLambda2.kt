/*
 * Redraws RefreshMark with a stored pull-to-refresh state, refreshing flag and modifier when
 * called as a composable lambda. Only the composer argument is used. Both mode branches make the
 * same call with the flags from updateChangedFlags(1).
 */
package com.ixlaren.drop.ui.market

import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier

class MarketRefreshLambda2(
 private val state: PullToRefreshState,
 private val flag: Boolean,
 private val modifier: Modifier,
 unused: Int,
 val mode: Int,
) : Function2<Any?, Any?, Unit> {

    /**
     * The second argument is ignored, and the constructor's fourth parameter is not kept.
     */
    override fun invoke(p1: Any?, p2: Any?) {

        val composer = p1 as ComposerImpl
        // forced recomposition of RefreshMark
        val force = updateChangedFlags(1)
        when(mode)
        {
            0 -> {

                    RefreshMark(
                        state = state,
                        refreshing =flag,
                        modifier =modifier,
                        `$composer` = composer,
                        `$changed` = force,
                    )
            }

            else ->{
                RefreshMark(
                    state = state,
                    refreshing =flag,
                    modifier =modifier,
                    `$composer` = composer,
                    `$changed` = force,
                )
            }

        }

    }
}
