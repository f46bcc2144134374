package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class OnboardingNextStep(
    private val steps: ArrayList<Int>,
    private val step: Int,
    private val scope: CoroutineScope,
    private val codeSent: MutableState<Boolean>,
    private val code: MutableState<String>,
    private val pagerState: PagerState,
    private val onAction: Function1<Int?, Unit>,
) : () -> Unit {
    override fun invoke() {
        val current = steps
        val cur = step.toInt()
        // Previous step: step 13 goes back to step 1, step 1 has none.
        val back = when (cur) { 13 -> 1; 1 -> null; else -> current.getOrNull(current.indexOf(cur) - 1) }
        // On step 11 with codeSent set, back first clears it and the typed code instead of
        // leaving the step.
        if (cur == 11 && codeSent.value) {
            codeSent.value = false
            code.value = ""
        } else if (back != null) onboardingFlowGo(current, scope, pagerState, back)
        else scope.launch { onAction(cur) }
    }
}
