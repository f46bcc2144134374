package com.ixlaren.drop.service

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.util.Log
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.IxlaRen.SubControl.R
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.toys.ToyText
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Keeps the engine - and the toys - running while the app isn't on screen, and
 * hosts the persistent notification that lets the user stop toys or disconnect
 * from outside the app. It runs only behind [AppGraph.toys]'s `serviceWanted`
 * signal and shuts itself down the moment that drops, so it isn't a permanent
 * background process.
 */
class ToyService : LifecycleService() {

    /**
     * Fetched lazily, after the service has a context. The result is nullable, so notify() is
     * called with ?.
     */
    private val notifications by lazy { getSystemService(NotificationManager::class.java) }
    /**
     * Null until the first show(). The first collected state is therefore always posted, even if
     * it matches the text startForeground already put up.
     */
    private var lastBody: String? = null

    override fun onCreate() {
        super.onCreate()
        try {
            startForeground(
                NOTIFICATION_ID,
                build(ToyText.body(AppGraph.toys.state.value)),
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE,
            )
        } catch (e: Exception) {
            // Android can refuse to start a foreground service from the background.
            // Don't crash - bow out.
            Log.w("ToyService", "toys service refused: ${e.message}")
            // Android expects startForeground soon after startForegroundService, so when it is
            // refused the service stops at once.
            stopSelf()
            // Returning here leaves serviceRunning false and starts neither collector.
            return
        }
        // Set only after startForeground succeeded. keepServiceRunning reads it so it doesn't
        // start the service a second time.
        AppGraph.toys.serviceRunning.value = true

        lifecycleScope.launch {
            // first() suspends until serviceWanted is false. If it is already false, this returns
            // at once and the service stops right after starting.
            AppGraph.toys.serviceWanted.first { !it }
            stopSelf()
        }
        // Refresh the notification as the toy state or notice changes.
        lifecycleScope.launch {
            // The notice is combined in only so that its changes rerun the body. collectLatest
            // drops an unfinished update when a newer pair arrives.
            combine(AppGraph.toys.state, AppGraph.toys.notice) { snapshot, notice -> snapshot to notice }
                .collectLatest { (snapshot, _) ->
                    show(ToyText.body(snapshot))
                }
        }
    }

    /** Posts [body] unless it is already the shown text. */
    private fun show(body: String) {
        // Skips reposting identical text, so an unchanged state never reposts the notification.
        if (body == lastBody) return
        lastBody = body
        notifications?.notify(NOTIFICATION_ID, build(body))
    }

    /**
     * Clears the running flag, but only once [AppGraph.engineBridgeFactory] is set.
     */
    override fun onDestroy() {
        if (AppGraph.engineBridgeFactory != null) AppGraph.toys.serviceRunning.value = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The super call lets LifecycleService dispatch its ON_START event.
        super.onStartCommand(intent, flags, startId)
        // A plain start intent carries no action and falls through both branches.
        when (intent?.action) {
            STOP -> AppGraph.toys.stopOwn()
            // Disarms even with no engine. With one, every toy is stopped before any is
            // disconnected, then nudge() runs once at the end.
            DISCONNECT -> AppGraph.toys.apply {
                disarm()
                engine?.let { eng ->
                    eng.hub.stopAll()
                    // Disconnects one hub entry per key in the current connected map.
                    _state.value.connected.forEach { eng.hub.disconnect(it.key) }
                    nudge()
                }
            }
        }
        // Not sticky: the service only runs while it's wanted, so the system
        // shouldn't relaunch it on its own.
        return START_NOT_STICKY
    }

    fun build(body: String): Notification {
        // The same icon object serves both actions.
        val icon = Icon.createWithResource(this, R.drawable.fx_icon_buttplug)
        val builder = Notification.Builder(this, "toys")
            .setSmallIcon(R.drawable.fx_icon_buttplug)
            .setContentTitle("Toys connected")
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
            .setVisibility(Notification.VISIBILITY_PUBLIC)
            .setForegroundServiceBehavior(Notification.FOREGROUND_SERVICE_IMMEDIATE)

            .addAction(
                Notification.Action.Builder(
                    icon, "Stop toys",
                    PendingIntent.getService(
                        this, 1, Intent(this, ToyService::class.java).setAction(STOP),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build(),
            )
            .addAction(
                Notification.Action.Builder(
                    icon, "Disconnect",
                    PendingIntent.getService(
                        this, 2, Intent(this, ToyService::class.java).setAction(DISCONNECT),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
                    ),
                ).build(),
            )
        // Tapping the notification brings the app forward.
        packageManager.getLaunchIntentForPackage(packageName)?.let { launch ->
            builder.setContentIntent(
                PendingIntent.getActivity(
                    this, 0, launch,
                    PendingIntent.FLAG_IMMUTABLE,
                ),
            )
        }
        return builder.build()
    }

    companion object {
        /**
         * startForeground and notify() share this id, so each update replaces the foreground
         * notification instead of adding a second one.
         */
        private const val NOTIFICATION_ID = 4001
        private const val STOP = "com.ixlaren.drop.toys.STOP"
        private const val DISCONNECT = "com.ixlaren.drop.toys.DISCONNECT"
    }
}
