package com.ixlaren.drop

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Feeds [ForegroundTracker]'s counters and flows from the activity lifecycle. */
class ForegroundTrackerInstall1 : Application.ActivityLifecycleCallbacks {
    override fun onActivityResumed(activity: Activity) {
        ForegroundTracker.resumed += 1
        // multiWindow comes from whichever activity resumed last. A pause does not reset it.
        ForegroundTracker.multiWindow = activity.isInMultiWindowMode
        ForegroundTracker.recompute()
    }

    override fun onActivityPaused(activity: Activity) {
        // The count is clamped at zero so that an unmatched pause cannot drive it negative, which
        // would leave a later resume at zero.
        ForegroundTracker.resumed = (ForegroundTracker.resumed - 1).coerceAtLeast(0)
        ForegroundTracker.recompute()
    }

    // Visibility follows the count of started activities.
    override fun onActivityStarted(activity: Activity) {
        ForegroundTracker.started += 1
        // Every start sets visible, even when the count was already above zero.
        ForegroundTracker._appVisible.value = true
    }

    override fun onActivityStopped(activity: Activity) {
        ForegroundTracker.started = (ForegroundTracker.started - 1).coerceAtLeast(0)
        // A rotation stops the outgoing config's activities; only going
        // fully away (nothing started, not a config change) is backgrounded.
        if (ForegroundTracker.started == 0 && !activity.isChangingConfigurations) {
            ForegroundTracker._appVisible.value = false
        }
    }

    /**
     * Creation, state saving and destruction do not touch the counters.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
