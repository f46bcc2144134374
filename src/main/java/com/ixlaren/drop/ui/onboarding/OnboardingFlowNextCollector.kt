package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.DefaultPagerState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingFlowNextCollector(
    private val currentStep: MutableState<Number>,
    private val steps: ArrayList<Any?>,
    private val pager: DefaultPagerState,
    private val scope: CoroutineScope,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // This advances only on true while on step 11; toInt truncates, so 11.5 would also count.
        if (value && currentStep.value.toInt() == 11) `OnboardingFlow$next`(steps, pager, scope)
    }
}
