package com.ixlaren.drop

import android.app.ActivityManager
import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.net.ConnectivityManager
import android.util.Log
import com.IxlaRen.SubControl.R
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailabilityLight
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.ixlaren.drop.push.PushInit
/* Wait for the NSFW accelerator (capture/nsfw/accel):
import com.ixlaren.drop.capture.nsfw.accel.AccelNotice
import com.ixlaren.drop.capture.nsfw.accel.AccelNoticeShow2
import com.ixlaren.drop.capture.nsfw.accel.AccelVerdicts
import com.ixlaren.drop.capture.nsfw.accel.NsfwAccel
import com.ixlaren.drop.capture.ocr.PpOcrLambda0
*/
import com.ixlaren.drop.service.keepServiceRunning
import com.ixlaren.drop.service.keepUpdateChecks
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class DropApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Push is only set up when every value of its config is present in this build.
        val pushConfigured = listOf("", "", "", "").all { it.isNotEmpty() }
        // runCatching keeps any exception from the availability check or the Firebase setup out of
        // onCreate. In that case PushInit.enabled is not set by this call.
        if (pushConfigured) runCatching {
            val gmsStatus = GoogleApiAvailabilityLight.getInstance().isGooglePlayServicesAvailable(
                this,
                GoogleApiAvailabilityLight.GOOGLE_PLAY_SERVICES_VERSION_CODE,
            )
            if (gmsStatus != ConnectionResult.SUCCESS) {
                Log.i("Push", "push off: Google Play services unavailable ($gmsStatus)")
            } else {
                // Initializing the default FirebaseApp a second time throws, so an app is created
                // only when none exists yet.
                if (FirebaseApp.getApps(this).isEmpty()) {
                    FirebaseApp.initializeApp(this, FirebaseOptions.Builder()
                        .setApplicationId("")
                        .setApiKey("")
                        .build())
                }
                PushInit.enabled = true
            }
        }.onFailure {
            // A broken push setup shouldn't stop app start.
            Log.w("Push", "push off: ${it.message}")
        }
        bootstrapAppGraph(this)
        /* Waits for the NSFW accelerator (capture/nsfw/accel):
        // The NSFW accelerator's store, cache, metered-network check and first-launch notice.
        val appContext = applicationContext
        NsfwAccel.store = Request(File(appContext.filesDir, "accel"))
        NsfwAccel.cacheDir = File(appContext.cacheDir, "accel")
        val connectivity = appContext.getSystemService(ConnectivityManager::class.java)
        NsfwAccel.unmetered = BootstrapKtLambda3(3, connectivity)
        val notice = AccelNotice(appContext)
        notice.scope.launch(block = AccelNoticeShow2(notice, null, 1))
        val activityManager = appContext.getSystemService(ActivityManager::class.java)
        AccelVerdicts.crashedSince = PpOcrLambda0(5, activityManager)
        */
        // It is registered in onCreate, before any activity starts, so the counters see the first
        // activity's callbacks.
        registerActivityLifecycleCallbacks(ForegroundTrackerInstall1())
        // The notice channels: low importance and unbadged.
        val nm = getSystemService(NotificationManager::class.java)!!
        val channel = NotificationChannel(
            /* id = */ "session",
            /* name = */ getString(R.string.notification_channel_session),
            /* importance = */ NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notification_channel_session_desc)
            setShowBadge(false)
        }
        // Creating a channel whose id already exists keeps the user's settings and updates only
        // the name and description, so the importance given here applies only the first time.
        nm.createNotificationChannel(channel)
        val toysChannel = NotificationChannel(
            /* id = */ "toys",
            /* name = */ getString(R.string.notification_channel_toys),
            /* importance = */ NotificationManager.IMPORTANCE_LOW,
        ).apply {
            description = getString(R.string.notification_channel_toys_desc)
            setShowBadge(false)
        }
        nm.createNotificationChannel(toysChannel)
        // The creator updates channel uses default importance.
        val creatorChannel = NotificationChannel(
            /* id = */ "creator",
            /* name = */ getString(R.string.notification_channel_creator),
            /* importance = */ NotificationManager.IMPORTANCE_DEFAULT,
        ).apply {
            description = getString(R.string.notification_channel_creator_desc)
        }
        nm.createNotificationChannel(creatorChannel)
        nm.createNotificationChannel(NotificationChannel(
            /* id = */ "notifications",
            /* name = */ getString(R.string.notification_channel_notifications),
            /* importance = */ NotificationManager.IMPORTANCE_DEFAULT,
        ))
        // App-wide root scope; SupervisorJob so one child's failure doesn't cancel the others.
        val appScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // The app-long keepers: the toys service while wanted, and the update checks.
        appScope.launch { keepServiceRunning(applicationContext) }
        appScope.launch { keepUpdateChecks(applicationContext) }
    }
}
