package com.ixlaren.drop.overlay

import android.graphics.Bitmap
import android.os.SystemClock

import androidx.compose.animation.core.Animatable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect

import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Envelope
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.effects.AnswerView

import uniffi.drop_ffi.AnswerBox

/**
 * One effect on screen: its stable [id], its placement and its animation state.
 */
class EffectInstance(
    val id: Long,
    val effectScope: Scope,
    val envelope: Envelope,
    rect: Rect,
    val z: Long,
    /** Timeout, or null for none. */
    val endsAtMs: Long?,
    /** Start ordinal. */
    val startOrder: Long,
    val effectName: String,
    /** Region image, or null. */
    val image: Bitmap?,
) {
    /**
     * Elapsed realtime keeps running through sleep and ignores wall-clock changes, so durations
     * measured from this stay valid.
     */
    val startedMs: Long = SystemClock.elapsedRealtime()

    var phase by mutableStateOf(Phase.Enter)
    /**
     * Stays a black bar until a real spec is assigned.
     */
    var spec: EffectSpec by mutableStateOf(EffectSpec.BlackBar())
    var region: Rect by mutableStateOf(rect)

    /** Motion tracking for the cover; starts at rest with no step taken yet. */
    val motion = CoverMotion().apply {
        velocity = Offset.Zero
        // Long.MIN_VALUE and NaN steps mean no step is recorded yet; NaN compares unequal to
        // everything, including itself.
        atMs = Long.MIN_VALUE
        stepX = Float.NaN
        stepY = Float.NaN
    }

    /** Offset the instance was last drawn at. */
    var drawnOffset: Offset = Offset.Zero

    /** Answer text; null until it arrives. */
    var answer by mutableStateOf<AnswerView?>(null)

    var osdText by mutableStateOf<String?>(null)

    /** OSD template being filled. */
    internal var osdTemplate: String? = null

    /** The answer box that was matched. */
    internal var answerBox: AnswerBox? = null

    /** The text that matched to produce [answer]. */
    var matchedText by mutableStateOf<MatchedText?>(null)
    /**
     * Starts fully transparent, so an entering instance fades in from nothing.
     */
    val alpha = Animatable(0f)

    /** Window-level alpha cap. */
    var verifyAlpha by mutableStateOf(1f)

    /**
     * Setting revealed or stale, or a Passive spec, makes blank true.
     */
    var revealed by mutableStateOf(false)

    var stale by mutableStateOf(false)

    var resolved by mutableStateOf(false)

    /** True when the instance draws nothing: passive, revealed or stale. */
    internal val blank: Boolean
        get() = spec is EffectSpec.Passive || revealed || stale

    /** Fades in over the envelope's attack; then the instance is visible unless already stopping. */
    suspend fun runEnter(env: Envelope) {
        alpha.fadeTo(1f, env.attackMs.coerceIn(0, 600_000L).toInt())
        if (phase == Phase.Enter) phase = Phase.Visible
    }

    /** Uncovers: the answer was given, so the instance draws nothing from now on. */
    fun unlock() {
        revealed = true
    }

    /**
     * Declared in lifecycle order.
     */
    enum class Phase { Enter, Visible, Exit }
}
