package com.ixlaren.drop.overlay

import android.graphics.Bitmap
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.boundsInWindow
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.effects.EffectContent
import com.ixlaren.drop.effects.FlashCardLayer
import com.ixlaren.drop.effects.LocalEffectEndsAtMs
import com.ixlaren.drop.effects.LocalInstanceImage
import com.ixlaren.drop.effects.LocalOsdText
import com.ixlaren.drop.effects.LocalShutdownPress
import kotlinx.coroutines.flow.StateFlow

/**
 * The shared full-screen surface: the effects without a window of their own (the whole-screen
 * ones) in draw order, then the current flash and the control banner on top.
 */
@Composable
internal fun OverlayContent(
    compositor: EffectCompositorState,
    frames: StateFlow<DetectionFrame?>,
    clock: MutableFloatState,
    resolveAsset: suspend (String) -> Bitmap?,
) {
    val frame = frames.collectAsState()
    val frameNow = remember(frame) { { frame.value } }
    val windowed = compositor.windowed.value
    Box(Modifier.fillMaxSize()) {
        for (instance in compositor.drawOrder.value) {
            if (instance.id in windowed || instance.blank) continue
            key(instance.id) {
                val spec = instance.spec
                Box(Modifier.fillMaxSize().graphicsLayer { alpha = instance.alpha.value * instance.verifyAlpha }) {
                    CompositionLocalProvider(
                        LocalEffectEndsAtMs provides instance.endsAtMs,
                        LocalInstanceImage provides instance.image,
                        LocalOsdText provides instance.osdText,
                        LocalShutdownPress provides if (spec is EffectSpec.ScreenShutdown) compositor::unblockShutdown else null,
                    ) {
                        EffectContent(spec, null, frameNow, clock, resolveAsset)
                    }
                }
            }
        }
        compositor.flash?.let { FlashCardLayer(it.bg, it.word) }
        compositor.controlBanner?.let { banner ->
            ControlBannerStrip(banner) { bounds ->
                compositor.bannerRect = bounds?.boundsInWindow()
                compositor.publishRegions()
            }
        }
    }
}
