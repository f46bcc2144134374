package com.ixlaren.drop.ui.onboarding

import kotlin.jvm.internal.Ref.ObjectRef

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.internal.ChannelFlowTransformLatest
import kotlinx.coroutines.flow.internal.ChildCancelledException
import kotlinx.coroutines.launch

internal class ChildJobCollector(
    private val currentStep: ObjectRef<Job?>,
    private val scope: CoroutineScope,
    private val steps: ChannelFlowTransformLatest<Any?, Any?>,
    private val pager: FlowCollector<Any?>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // The previous child is cancelled and awaited before the next one starts.
        val existing: Job? = currentStep.element
        if (existing != null) {
            existing.cancel(ChildCancelledException("Child of the scoped flow was cancelled"))
            // Without join, the old transform could still emit into pager after the new one
            // starts.
            existing.join()
        }
        // The job is stored so the next emission can cancel it; the first emission finds none and
        // only launches.
        currentStep.element = scope.launch(start = CoroutineStart.DEFAULT) { steps.transform(pager, value) }
    }
}
