package com.ixlaren.drop.overlay

import android.util.Log

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween

import kotlinx.coroutines.withTimeoutOrNull

/**
 * Fades to [target] over [ms]; a zero duration snaps.
 */
internal suspend fun Animatable<Float, *>.fadeTo(target: Float, ms: Int) {
    // A zero duration skips the tween and its wait for frames.
    if (ms == 0) { snapTo(target); return }
    // The animation waits on frames, which can stall. Give it a deadline past its nominal run,
    // then finish the fade for real if it overruns.
    val finished = withTimeoutOrNull(ms + 750L) {
        // On timeout this animation is cancelled partway.
        animateTo(target, tween(ms))
    }
    // A null result means the animation didn't settle within the deadline; snap only while the
    // target is still the one this fade set.
    if (finished == null && targetValue == target) {
        Log.w(
            "DropOverlay",
            "fade to $target stalled past ${ms}ms; frames are not arriving",
        )
        snapTo(target)
    }
}
