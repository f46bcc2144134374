package com.ixlaren.drop.capture

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Watches our own activities leaving the screen. A pause outside multi-window mode sets [untilMs] a second
 * ahead and hands that delay to [schedule]; a resume clears it, and a stop while it's still set clears it with
 * a zero delay.
 */
class SelfExitGate(
    /** The clock [untilMs] is read on, in ms. */
    val selfExitNowMs: () -> Long,
    /** Called with a delay in ms, or null when one of our activities is resumed. */
    val schedule: (delayMs: Long?) -> Unit,
) : Application.ActivityLifecycleCallbacks {

    /** Until when an activity of ours may still be leaving the screen; 0 while none is. */
    @Volatile var untilMs: Long = 0L

    override fun onActivityPaused(activity: Activity) {
        // In multi-window mode the paused activity stays on screen.
        if (activity.isInMultiWindowMode) return
        // Reset to 0 by a resume or by the stop that follows, so a nonzero value means a pause is
        // still pending.
        untilMs = selfExitNowMs() + 1_000L
        schedule(1_000L)
    }

    override fun onActivityResumed(activity: Activity) {
        untilMs = 0L
        schedule(null)
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // Only the first stop after a pause reports; a stop after a resume, or a repeated stop,
        // does nothing.
        if (untilMs == 0L) return
        untilMs = 0L
        schedule(0L)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
