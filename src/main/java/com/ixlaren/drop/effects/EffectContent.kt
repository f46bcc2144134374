package com.ixlaren.drop.effects

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionOnScreen
import androidx.compose.ui.unit.toSize
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec

/**
 * One effect as an overlay window shows it: the [spec]'s layer over the screen rect the window
 * covers. Layers that sample the screen read the capture at that rect, moved back by [offset] (how
 * far the cover has travelled since the frame was taken), so they show what lay under it.
 */
@Composable
fun EffectContent(
    spec: EffectSpec,
    offset: (() -> Offset)?,
    frame: () -> DetectionFrame?,
    timeSec: State<Float>,
    resolveAsset: suspend (String) -> Bitmap?,
) {
    var onScreen by remember { mutableStateOf<Rect?>(null) }
    val content = remember(offset) { { onScreen?.translate(-(offset?.invoke() ?: Offset.Zero)) } }
    Box(Modifier.fillMaxSize().onGloballyPositioned { onScreen = Rect(it.positionOnScreen(), it.size.toSize()) }) {
        EffectSpecLayer(spec, content, frame, timeSec, resolveAsset)
    }
}
