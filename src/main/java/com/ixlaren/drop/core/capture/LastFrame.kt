/*
 * Shares the most recent captured frame through a process-wide StateFlow that starts as null.
 * Writers set _snapshot, and readers collect the read-only snapshot.
 */
package com.ixlaren.drop.core.capture

import android.graphics.Bitmap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Останній знятий кадр, доступний як StateFlow. */
object LastFrame {
    data class Snapshot(
        val bitmap: Bitmap,
        val screenWidth: Int,
        val screenHeight: Int,
        val takenUnixMs: Long,
    )

    val _snapshot = MutableStateFlow<Snapshot?>(null)
    val snapshot = _snapshot.asStateFlow()
}
