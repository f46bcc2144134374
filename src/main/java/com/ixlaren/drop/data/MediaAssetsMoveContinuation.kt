/*
 * Resumes a suspended MediaAssets.move call by recording the delivered result, flagging label and
 * re-entering move with null arguments and this continuation.
 */
package com.ixlaren.drop.data

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.jvm.internal.ContinuationImpl

/** Continuation for [MediaAssets.move]. */
class MediaAssetsMoveContinuation(private val assets: MediaAssets, completion: Continuation<Any?>?) : ContinuationImpl(completion) {
    var label: Int = 0
    var result: Any? = null
    override fun invokeSuspend(value: Result<Any?>): Any? {
        result = value
        label = label or Int.MIN_VALUE
        val result = assets.move(null, null, this)
        // COROUTINE_SUSPENDED is returned unchanged so that the caller also suspends until the
        // next resumption.
        if (result === COROUTINE_SUSPENDED) {
            return result
        }
        return Result.Companion.success(result)
    }
}
