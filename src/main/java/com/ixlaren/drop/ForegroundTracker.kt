package com.ixlaren.drop

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Whether the app's activities are resumed or visible, fed by the activity
 * lifecycle callbacks in [ForegroundTrackerInstall1].
 *
 * [suppress] is true while an activity is resumed and the app is not in
 * multi-window mode; [appResumed] while any activity is resumed;
 * [appVisible] while any activity is started.
 */
object ForegroundTracker {
    // Mutated only from the main thread (the lifecycle callbacks run on
    // it), so a plain counter needs no synchronization.
    internal var resumed = 0

    // Whether the last resumed activity is in multi-window mode.
    var multiWindow: Boolean = false

    val _suppress = MutableStateFlow(false)
    val suppress: StateFlow<Boolean> = _suppress

    // Number of started activities, behind appVisible.
    var started = 0
    val _appResumed = MutableStateFlow(false)
    val appResumed: StateFlow<Boolean> = _appResumed
    val _appVisible = MutableStateFlow(false)
    val appVisible: StateFlow<Boolean> = _appVisible

    /**
     * Call this after every change to resumed or multiWindow. appVisible is not derived here; the
     * start and stop callbacks set it directly.
     */
    internal fun recompute() {
        // For example, one activity resumed in split screen gives suppress false and appResumed
        // true.
        _suppress.value = resumed > 0 && !multiWindow
        _appResumed.value = resumed > 0
    }
}
