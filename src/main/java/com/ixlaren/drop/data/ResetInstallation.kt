package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.SettingsRepository

import java.io.File

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ResetInstallation(
    private val filesDir: File,
    private val settings: SettingsRepository,
    private val dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    suspend fun run(): Result<Unit> = runCatching {
        // Blocking deletion runs on the dispatcher (IO by default); settings are updated only
        // after it returns.
        withContext(dispatcher) {
            filesDir.deleteRecursively()
        }
        settings.update { it.copy(setupComplete = false) }
    }
}
