package com.ixlaren.drop.effects

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.rememberGraphicsLayer
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.TextReplacementSpec

/** Draws [content] with the matched text replaced (redrawn in the spec's font, or flashed to its word) while
 *  the spec's schedule shows it. [instance] seeds the schedule; [strength] is how far it shows. */
@Composable
fun TextReplacementLayer(
    spec: TextReplacementSpec,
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
    val config = remember(spec) { spec.config() }
    val live = remember(config, instance) { mutableStateOf(false) }
    LaunchedEffect(config, animate, instance) { runVisibilityLoop(animate, config, live, instance) }
    val visible = remember(config, animate, instance, timeSec) {
        derivedStateOf(TextReplacementVisibleLambda(animate, live, config, timeSec, 0f, instance))
    }
    val graph = remember { TextReplacementGraph() }
    DisposableEffect(graph) { onDispose { graph.close() } }
    val layer = rememberGraphicsLayer()
    val draw = TextReplacementDrawLambda(reveal ?: bounds, { strength }, visible, graph, spec, matched, frame, layer)
    Box(Modifier.fillMaxSize().drawWithContent { draw(this) }) { if (!isMaskTarget) content() }
}

/** Bytes held at once by replacement-text rasters across all layers. */
internal object ReplacementRasterBudget {
    const val LIMIT = 16 * 1024 * 1024
    private var used = 0

    /** Swaps a reservation of [from] bytes for [to]; false, changing nothing, when a growth would pass [LIMIT]. */
    @Synchronized
    fun resize(from: Int, to: Int): Boolean {
        val next = used - from + to
        if (to > from && next > LIMIT) return false
        used = next.coerceAtLeast(0)
        return true
    }
}
