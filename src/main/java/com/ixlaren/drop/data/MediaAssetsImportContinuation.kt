/*
 * Resumes a suspended MediaAssets.import call. Each resumption stores the delivered result, flags
 * label and re-enters import with null arguments and this continuation, passing any suspension
 * upward.
 */
package com.ixlaren.drop.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation for [MediaAssets.import]. */
class MediaAssetsImportContinuation(private val assets: MediaAssets, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        // Sets only the top bit of label before re-entry and leaves the lower bits as they were.
        label = label or Int.MIN_VALUE
        val result = assets.`import`(null, null, this)
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Result.Companion.success(result)
    }
}
