package com.ixlaren.drop.ui.effects

import android.graphics.Bitmap
import android.os.SystemClock
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.colorspace.ColorSpaces
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.effects.LocalEffectEndsAtMs
import com.ixlaren.drop.effects.LocalEffectMotion
import com.ixlaren.drop.effects.usesClock
import com.ixlaren.drop.effects.EffectSpecLayer
import com.ixlaren.drop.effects.FilterLayer
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.core.model.withKnobs
import kotlinx.serialization.json.JsonObject
import android.graphics.BitmapFactory
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Rect
import kotlin.math.min
import kotlin.math.max
import kotlin.math.roundToInt

/**
 * Renders a visual for a spec, or just the icon for specs that can't paint a
 * preview (passive, video overlay, gated) — `spec == null` included.
 * [motion] animates the preview; otherwise it stays pinned at a still phase.
 */
@Composable
fun EffectPreviewArt(
    spec: EffectSpec?,
    modifier: Modifier,
    fallbackKey: String,
    motion: Boolean,
) {
    // Text filters preview through their own stage.
    if (spec is FilterSpec && spec.text) {
        TextPreviewStage(spec, motion, modifier)
        return
    }
    when (spec) {
        is EffectSpec.Passive,
        is EffectSpec.VideoOverlay,
        is EffectSpec.Gated,
        null,
        -> Box(modifier, contentAlignment = Alignment.Center) {
            EffectIcon(
                type = when (spec) {
                    is EffectSpec.Passive -> spec.type
                    is EffectSpec.VideoOverlay -> "video_overlay"
                    else -> fallbackKey
                },
                modifier = Modifier.fillMaxSize(0.28f),
            )
        }

        else -> PreviewStage(spec, motion, modifier)
    }
}

/**
 * An effect's preview by name: its library file with [override] knobs on top, drawn by
 * [EffectPreviewArt]; an unknown name shows its icon.
 */
@Composable
fun EffectPreview(
    effect: String,
    override: JsonObject? = null,
    modifier: Modifier = Modifier,
    motion: Boolean = false,
) {
    val file = rememberEffectFiles().value.effectNamed(effect)
    val spec = remember(file, override) { file?.withKnobs(override)?.toSpec() }
    EffectPreviewArt(spec, modifier, file?.let(::iconType) ?: effect, motion)
}

/** A text filter over the sample lines of [TextPreviewFixture], each scaled into its share of the card. */
@Suppress("UNCHECKED_CAST")
@Composable
fun TextPreviewStage(spec: FilterSpec, motion: Boolean, modifier: Modifier) {
    val clock = rememberPreviewClock(animate = motion, still = 1f)
    Column(modifier.fillMaxSize()) {
        TextPreviewFixture.samples.forEach { sample ->
            val w = sample.frame.screenWidth
            val h = sample.frame.screenHeight
            Box(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .background(Color(sample.background))
                    .clipToBounds()
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(Constraints.fixed(w, h))
                        val scale = min(constraints.maxWidth / w.toFloat(), constraints.maxHeight / h.toFloat())
                        layout(constraints.maxWidth, constraints.maxHeight, placementBlock =
                            TextEffectPreviewPlacement(placeable, constraints.maxWidth, w, scale, constraints.maxHeight, h))
                    },
            ) {
                val image = remember(sample) { sample.frame.bitmap.asImageBitmap() }
                Box(Modifier.fillMaxSize().drawBehind { drawImage(image) }) {
                    FilterLayer(
                        spec,
                        TextPreviewSamplePart(sample, 0) as () -> Rect?,
                        TextPreviewSamplePart(sample, 1) as () -> DetectionFrame?,
                        clock,
                        onDone = TextPreviewSamplePart(sample, 2) as () -> MatchedText?,
                    )
                }
            }
        }
    }
}

@Composable
fun PreviewStage(spec: EffectSpec, motion: Boolean, modifier: Modifier) {
    // Effects render over a sample photo instead of a screen capture.
    val ctx = LocalContext.current
    val base = produceState<Bitmap?>(PreviewScene.photo, ctx) {
        value = PreviewScene.load(ctx)
    }
    // Source frames are at least as wide as the card, otherwise capped by the
    // short screen side and 1080 px.
    val dm = ctx.resources.displayMetrics
    val sourceDim = minOf(minOf(dm.widthPixels, dm.heightPixels), 1080)
    val clock = rememberPreviewClock(
        animate = motion && usesClock(spec),
        still = previewStillSec(spec),
    )
    // Taken once on first composition, so the effect counts as fresh for 60 s after the card first
    // appears.
    val freshUntilMs = remember { SystemClock.elapsedRealtime() + 60_000L }
    BoxWithConstraints(modifier.fillMaxSize()) {
        val w = constraints.maxWidth
        val h = constraints.maxHeight
        val src = base.value
        // Unbounded constraints report Int.MAX_VALUE, which would make the source size below
        // overflow, so nothing is drawn until the card has a real, finite size.
        if (src != null && w > 0 && h > 0 && w != Int.MAX_VALUE && h != Int.MAX_VALUE) {
            val sw = max(w, sourceDim)
            // The source height keeps the card's aspect: a 300×400 card on a 1080-wide screen
            // gives sw = 1080 and sh = 1440.
            val sh = max(1, (h * sw.toFloat() / w).roundToInt())
            val cropBmp = remember(src, w, h) {
                // Crops are cached by card aspect so repeated layouts reuse one crop.
                val aspectKey = (1000f * w / h.coerceAtLeast(1)).roundToInt()
                (PreviewScene.crops[aspectKey] as Bitmap?) ?: run {
                    val aspect = w.toFloat() / h.coerceAtLeast(1)
                    // These shadow the outer sw and sh and hold the photo's pixel size, not the
                    // source frame size.
                    val sw = src.width
                    val sh = src.height
                    // The crop is centred and trims whichever side is too long: a 1600×1200 photo
                    // at aspect 0.75 gives a 900×1200 crop starting at x = 350.
                    val (cw, ch) = if (sw / sh.toFloat() > aspect) {
                        Pair((sh * aspect).roundToInt().coerceIn(1, sw), sh)
                    } else {
                        Pair(sw, (sw / aspect).roundToInt().coerceIn(1, sh))
                    }
                    val cropped = Bitmap.createBitmap(
                        src, (sw - cw) / 2, (sh - ch) / 2, cw, ch,
                    )
                    PreviewScene.crops.put(aspectKey, cropped)
                    cropped
                }
            }
            val imageBitmap = remember(cropBmp) { cropBmp.asImageBitmap() }
            val frame = remember(cropBmp, sw, sh) {
                // The scale maps crop pixels to source-frame pixels; a 900-wide crop in a
                // 1080-wide frame gives 1.2.
                DetectionFrame(cropBmp, sw.toFloat() / cropBmp.width, sw, sh)
            }
            // Previews cap the strobe rate to 0.05–1.5 Hz.
            val previewSpec = remember(spec) {
                if (spec is EffectSpec.StrobeClear) spec.copy(hz = spec.hz.coerceIn(0.05f, 1.5f)) else spec
            }
            // Content is laid out at the source size and scaled down to fit the card.
            Box(
                Modifier
                    .layout { measurable, constraints ->
                        val placeable = measurable.measure(Constraints.fixed(sw, sh))
                        val cw = constraints.maxWidth
                        val ch = constraints.maxHeight
                        layout(cw, ch) {
                            placeable.placeWithLayer(0, 0) {
                                // Scaling from the top-left corner shrinks the source-sized
                                // content onto the card, 300 / 1080 ≈ 0.278 for a 300-wide card.
                                scaleX = cw.toFloat() / sw
                                scaleY = ch.toFloat() / sh
                                transformOrigin = TransformOrigin(0f, 0f)
                            }
                        }
                    }
                    .drawBehind {
                        drawImage(
                            imageBitmap,
                            dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt()),
                        )
                    },
                contentAlignment = Alignment.TopStart,
            ) {
                CompositionLocalProvider(
                    LocalEffectMotion provides motion,
                    LocalEffectEndsAtMs provides freshUntilMs,
                ) {
                    // The preview runs the overlay's own layer over the photo; assets come from the library.
                    EffectSpecLayer(previewSpec, null, { frame }, clock) { name ->
                        AppGraph.effectLibrary.assetPath(name)?.let(BitmapFactory::decodeFile)
                    }
                }
            }
        }
    }
}

/** Seconds held for the static render: π / speed for Tunnel Vision, else 1 s. */
fun previewStillSec(spec: EffectSpec): Float {
    if (spec is EffectSpec.TunnelVision) {
        val hz = spec.speed.coerceIn(0f, 8f)
        // A speed of 2 holds at π / 2 ≈ 1.571 s; zero or negative speed falls back to 1 s.
        if (hz > 0f) return (Math.PI / hz).toFloat()
    }
    return 1f
}

/**
 * A preview clock in seconds. It is pinned to [still] whenever the inputs
 * change; with [animate] set it advances from there, updating at most about
 * every 33 ms.
 */
@Composable
fun rememberPreviewClock(animate: Boolean, still: Float): MutableFloatState {
    val phase = remember { mutableFloatStateOf(still) }
    LaunchedEffect(animate, still) {
        phase.floatValue = still
        if (!animate) return@LaunchedEffect
        // Time is counted from the first frame after the clock is pinned, so animation resumes
        // from [still] with no jump.
        val start = withFrameNanos { it }
        var t0 = start
        while (true) {
            withFrameNanos { now ->
                if (now - t0 >= 33_000_000L) {
                    t0 = now
                    // Two seconds after start with still = 1 the phase reads 3.
                    phase.floatValue = (now - start) / 1_000_000_000f + still
                }
            }
        }
    }
    return phase
}

val ERASER_BACKDROP = Color(0.03f, 0.02f, 0.04f, 1f, ColorSpaces.Srgb)
