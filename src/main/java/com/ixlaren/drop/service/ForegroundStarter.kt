package com.ixlaren.drop.service

import android.content.Context
import android.content.Intent
import android.util.Log
import kotlinx.coroutines.flow.FlowCollector

/** Starts [ToyService] when a collected `true` arrives. `runCatching` because
 *  Android can refuse to start a foreground service; the refusal is logged
 *  instead of thrown. */
internal class ForegroundStarter(private val app: Context) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A false is ignored, because stopping belongs to ToyService. ToyService meets the
        // startForeground deadline in onCreate.
        if (value) {
            runCatching { app.startForegroundService(Intent(app, ToyService::class.java)) }
                .onFailure { Log.w("ToyService", "could not start the toys service: ${it.message}") }
        }
    }
}
