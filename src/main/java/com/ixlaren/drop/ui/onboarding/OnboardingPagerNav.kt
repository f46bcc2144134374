/*
 * Moves the onboarding pager when invoked, either to the next step or to a fixed step id chosen by
 * classId.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

class OnboardingPagerNav(
    private val steps: ArrayList<Int>,
    private val pagerState: PagerState,
    private val scope: CoroutineScope,
    private val classId: Int,
) : () -> Unit {
    /**
     * Takes scope before pagerState and forwards both in the primary constructor's order.
     */
    constructor(
        steps: ArrayList<Int>,
        scope: CoroutineScope,
        pagerState: PagerState,
        classId: Int,
    ) : this(steps, pagerState, scope, classId)

    override fun invoke() {
        // Classes 0, 1, 5, 7 and 8 advance one step. Classes 2, 3 and 4 jump to steps 1, 14 and
        // 11, and 6 and any other value jump to step 2.
        when (classId) {
            0, 1, 5, 7, 8 -> onboardingFlowNext(steps, pagerState, scope)
            2 -> onboardingFlowGo(steps, scope, pagerState, 1)
            3 -> onboardingFlowGo(steps, scope, pagerState, 14)
            4 -> onboardingFlowGo(steps, scope, pagerState, 11)
            6 -> onboardingFlowGo(steps, scope, pagerState, 2)
            else -> onboardingFlowGo(steps, scope, pagerState, 2)
        }
    }
}
