package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.State

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingFlowNextCollector(
    private val currentStep: State<Number>,
    private val steps: List<Int>,
    private val pager: PagerState,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // This advances only on true while on step 11; toInt truncates, so 11.5 would also count.
        if (value && currentStep.value.toInt() == 11) onboardingFlowNext(steps, pager, scope)
    }
}
