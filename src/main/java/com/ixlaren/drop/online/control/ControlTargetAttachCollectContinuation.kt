/*
 * Keeps the label and result of a suspended emit on its owner collector, and on each resumption
 * calls owner.emit again with itself, so emit can read that saved state back.
 */
package com.ixlaren.drop.online.control

import com.ixlaren.drop.ui.MainViewModelMapCollector2
import kotlin.coroutines.Continuation
import kotlin.coroutines.jvm.internal.ContinuationImpl

class ControlTargetAttachCollectContinuation(
    private val owner: MainViewModelMapCollector2,
    completion: Continuation<Any?>?,
) : ContinuationImpl(completion) {
    var label: Int = 0

    @Suppress("ktlint:standard:property-naming")
    @JvmField
    var result: Any? = null

    override fun invokeSuspend(result: Any?): Any? {
        this.result = result
        // Il bit alto segnala a emit che si tratta di una ripresa.
        this.label = this.label or Int.MIN_VALUE
        return owner.emit(null as Any?, this)
    }
}
