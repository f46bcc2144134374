/*
 * Copies the debugOverlay setting into the service field and, when an overlay exists, into the
 * overlay's debug state. It then has the service refresh the overlay attachment.
 */
package com.ixlaren.drop.service

import com.ixlaren.drop.core.data.SettingsRepository
import kotlinx.coroutines.flow.FlowCollector

/** Sink that toggles the debug overlay flag from settings. */
internal class DebugOverlaySink(private val service: DropService) : FlowCollector<SettingsRepository.Settings> {
    override suspend fun emit(value: SettingsRepository.Settings) {
        val enabled = value.debugOverlay
        service.debugOverlayEnabled = enabled
        service.overlay?.let { handler ->
            val overlaySettings = handler
            // On the overlay handler's own thread the flag is written directly; otherwise the
            // write is posted to that handler, so the state only changes on its looper.
            if (android.os.Looper.myLooper() == overlaySettings.mainHandler.looper) {
                overlaySettings.debug.value = enabled
            } else {
                overlaySettings.mainHandler.post { overlaySettings.debug.value = enabled }
            }
        }
        service.refreshOverlayAttachment()
    }
}
