package com.ixlaren.drop.effects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.TextDynamicsSpec
import com.ixlaren.drop.core.model.neutral
import uniffi.drop_ffi.FfiDynamicsFrame
import uniffi.drop_ffi.FfiDynamicsPreset
import uniffi.drop_ffi.FfiRect
import uniffi.drop_ffi.TextDynamicsSimulator

/** Lifts the matched glyphs off [content] and lets the engine's simulator move them (fall, float, shake):
 *  each glyph's place is filled with the colour beside the text and the glyph, cut from the capture, is
 *  drawn at its pose. [instance] seeds the motion; [strength] scales the glyphs' opacity. */
@Composable
fun TextDynamicsLayer(
    spec: TextDynamicsSpec,
    bounds: (() -> Rect?)?,
    frame: () -> DetectionFrame?,
    matched: () -> MatchedText?,
    timeSec: State<Float>,
    reveal: (() -> Rect?)?,
    instance: Long,
    strength: Float,
    animate: Boolean,
    isMaskTarget: Boolean,
    content: @Composable () -> Unit,
) {
    val text = matched()
    val bounded = spec.bounded()
    val simulator = remember(bounded, text, instance) {
        val selection = text?.selection
        if (selection == null || spec.neutral || selection.w <= 0f || selection.h <= 0f) return@remember null
        val glyphs = text.glyphs.ifEmpty { text.words.map { it.region } }.ifEmpty { listOf(selection) }
            .map { FfiRect(it.x - selection.x, it.y - selection.y, it.w, it.h) }
        val screenBottom = frame()?.screenHeight?.toFloat() ?: (selection.y + selection.h)
        TextDynamicsSimulator(FfiDynamicsPreset.entries[bounded.preset.ordinal], screenBottom - selection.y, 0.3f * bounded.amount, glyphs, instance.toULong(), selection.w, selection.h)
            .also { it.setFloor(bounded.floor) }
    }
    DisposableEffect(simulator) { onDispose { simulator?.close() } }
    val live = remember(simulator) { mutableStateOf<FfiDynamicsFrame?>(null) }
    LaunchedEffect(simulator, animate) { if (simulator != null) animateTextDynamics(animate, simulator, live) }
    Box(Modifier.fillMaxSize().drawWithContent {
        drawContent()
        val poses = live.value?.poses ?: return@drawWithContent
        val selection = text?.selection ?: return@drawWithContent
        val capture = frame() ?: return@drawWithContent
        val origin = contentRect(reveal ?: bounds, capture) ?: return@drawWithContent
        val image = capture.bitmap.takeUnless { it.isRecycled }?.asImageBitmap() ?: return@drawWithContent
        val ground = capture.bitmapRectFor(Rect(selection.x - 3f, selection.y, selection.x - 1f, selection.y + 2f))
        val background = if (ground == null) Color.Black else Color(capture.bitmap.getPixel(ground.left, ground.top))
        for (pose in poses) {
            val home = Offset(selection.x + pose.source.x - origin.left, selection.y + pose.source.y - origin.top)
            drawRect(background, home, androidx.compose.ui.geometry.Size(pose.source.w, pose.source.h))
        }
        for (pose in poses) {
            val src = capture.bitmapRectFor(Rect(selection.x + pose.source.x, selection.y + pose.source.y, selection.x + pose.source.x + pose.source.w, selection.y + pose.source.y + pose.source.h)) ?: continue
            val at = Offset(selection.x + pose.x - origin.left, selection.y + pose.y - origin.top)
            val size = IntSize(pose.source.w.toInt().coerceAtLeast(1), pose.source.h.toInt().coerceAtLeast(1))
            rotate(pose.rotation, at + Offset(size.width / 2f, size.height / 2f)) {
                drawImage(image, IntOffset(src.left, src.top), IntSize(src.width, src.height), IntOffset(at.x.toInt(), at.y.toInt()), size, alpha = (pose.opacity * strength).coerceIn(0f, 1f))
            }
        }
    }) { if (!isMaskTarget) content() }
}
