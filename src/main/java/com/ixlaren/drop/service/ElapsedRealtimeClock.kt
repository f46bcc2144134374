package com.ixlaren.drop.service

import android.os.SystemClock

/** Clock reading [SystemClock.elapsedRealtime]. */
val elapsedRealtimeClock: () -> Long = SystemClock::elapsedRealtime
