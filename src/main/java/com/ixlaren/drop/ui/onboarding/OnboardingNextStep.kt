package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnboardingNextStep(
    private val steps: ArrayList<Int>,
    private val step: Int,
    private val scope: CoroutineScope,
    private val stepState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
    private val pagerState: PagerState,
    private val onAction: Function1<Int?, Unit>,
) : () -> Unit {
    override fun invoke() {
        val current = steps
        val cur = step.toInt()
        // Previous step: step 13 goes back to step 1, step 1 has none.
        val back = when (cur) { 13 -> 1; 1 -> null; else -> current.getOrNull(current.indexOf(cur) - 1) }
        // On step 11 with stepState set, back first clears that state and the name instead of
        // leaving the step.
        if (cur == 11 && stepState.value) {
            stepState.value = false
            nameState.value = ""
        } else if (back != null) onboardingFlowGo(current, scope, pagerState, back)
        else scope.launch { onAction(cur) }
    }
}
