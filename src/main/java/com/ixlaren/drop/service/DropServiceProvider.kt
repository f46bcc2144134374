package com.ixlaren.drop.service

import android.app.NotificationManager
import androidx.lifecycle.lifecycleScope
import com.ixlaren.drop.AppGraph

// Lazily built service collaborators, selected by classId.
internal class DropServiceProvider(private val service: DropService, private val classId: Int) : () -> Any? {
    /**
     * Each call builds a new instance; any id other than 0 or 1 falls through to
     * IntegrationDispatch.
     */
    override fun invoke(): Any? = when (classId) {0 -> service.getSystemService(NotificationManager::class.java)

        1 -> SessionNotification(service)
        else -> IntegrationDispatch(
            scope = service.lifecycleScope,
            integrations = AppGraph.outputIntegrations,
        )
    }
}
