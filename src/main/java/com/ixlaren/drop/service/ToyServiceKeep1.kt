package com.ixlaren.drop.service

import android.content.Context
import kotlinx.coroutines.CoroutineScope

/** The app scope's keeper picked by [classId]: 0 keeps [ToyService] running while the toys want it. */
class ToyServiceKeep1(private val app: Context, private val unused: Any?, private val classId: Int) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = when (classId) {
        0 -> keepServiceRunning(app)
        else -> throw IllegalArgumentException("no body $classId")
    }
}
