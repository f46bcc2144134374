package com.ixlaren.drop.update

import android.content.Context
import android.os.SystemClock
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import com.ixlaren.drop.ui.checkForUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

/** The newest Android build the release manifest lists, when it is newer than this one. */
object UpdateChecker {
    data class UpdateInfo(val version: String, val url: String)

    private val _available = MutableStateFlow<UpdateInfo?>(null)
    val available: StateFlow<UpdateInfo?> = _available

    /** elapsedRealtime of the last fetch; null before the first. */
    @Volatile var fetchedAt: Long? = null

    /** Fetches the manifest and publishes what it offers (null when nothing newer). */
    suspend fun refresh(context: Context) {
        _available.value = withContext(Dispatchers.IO) { checkForUpdate(context) }
        fetchedAt = SystemClock.elapsedRealtime()
    }

    @Composable
    fun rememberAvailableUpdate(): UpdateInfo? = available.collectAsState().value
}
