/*
 * Supplies one function object that does one of two jobs, picked by the class id that its
 * constructor sets. With id 0 it fills a lazy list: a header, a note, one row per manual effect,
 * an add row and, when anything has fired, a label and up to five recent fired rows with live ones
 * flagged. With any other id it acts as a draw callback. It draws the node's content, then, when
 * alpha is nonzero, binds each shader of the graph to the current frame. It records the content,
 * ink, erased, original and overlay layers and draws the last two at the patch offset. Fields are
 * written once in a constructor and only read by invoke.
 */
package com.ixlaren.drop.ui.rules

import android.content.Context
import android.graphics.RenderEffect
import android.graphics.RuntimeShader

import androidx.compose.foundation.lazy.LazyListIntervalContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.ui.autofill.`AndroidAutofillManager$requestAutofill$1`
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.layer.GraphicsLayer
import androidx.compose.ui.graphics.layer.drawLayer
import androidx.compose.ui.node.LayoutNodeDrawScope
import androidx.compose.ui.unit.IntSize
import androidx.datastore.core.`SimpleActor$1`

import com.google.android.gms.common.api.Api
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.service.FireLog.Fired
import com.ixlaren.drop.effects.ContentShaderInput
import com.ixlaren.drop.effects.FilterLayerKtExternalSyntheticLambda10
import com.ixlaren.drop.effects.TextDynamicsGraph
import com.ixlaren.drop.effects.TextDynamicsLayerKtExternalSyntheticLambda7
import com.ixlaren.drop.effects.boundedPatch
import com.ixlaren.drop.effects.contentRect
import com.ixlaren.drop.effects.textDynamicsLayerLambda35Lambda34Record
import com.ixlaren.drop.ui.DropAppKtDropAppActions11

import kotlin.coroutines.`CombinedContext$$ExternalSyntheticLambda0`
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin

import uniffi.drop_ffi.FfiDynamicsPose

/**
 * Shared lambda holder: variant 0 fills the manual-rules lazy column,
 * variant 1 draws the text dynamics layers over the content.
 */
class ManualTabKtExternalSyntheticLambda12 : (Any?) -> Any? {

    /**
     * Picks the branch in invoke: 0 runs the list code, and every other value, in practice the 1
     * set by the drawing constructor, runs the drawing code.
     */
    @JvmField val `$r8$classId`: Int
    /**
     * Holds a function in both variants, either the header builder or the alpha provider, so it is
     * typed as Function rather than Any.
     */
    @JvmField val `f$0`: Function<*>
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$5`: Any?
    @JvmField val `f$6`: Any?
    @JvmField val `f$8`: Any?
    @JvmField val `f$9`: Any?
    @JvmField val `f$7`: Any?

    constructor(
        alphaProvider: () -> Any?,
        textRect: Rect,
        poses: List<*>,
        graph: TextDynamicsGraph,
        frameProvider: () -> Any?,
        contentLayer: GraphicsLayer,
        inkLayer: GraphicsLayer,
        erasedLayer: GraphicsLayer,
        originalLayer: GraphicsLayer,
        overlayLayer: GraphicsLayer
    ) {
        `$r8$classId` = 1
        `f$0` = alphaProvider
        `f$1` = textRect
        `f$2` = poses
        `f$3` = graph
        `f$4` = frameProvider
        `f$5` = contentLayer
        `f$6` = inkLayer
        // Erased goes into f$8 and overlay into f$7, out of parameter order; invoke reads them
        // back from the same fields, so the two places must change together.
        `f$8` = erasedLayer
        `f$9` = originalLayer
        `f$7` = overlayLayer
    }

    constructor(
        header: (LazyListIntervalContent) -> Unit,
        profile: Profile,
        settings: Settings,
        context: Context,
        actions: DropAppKtDropAppActions11,
        model: RulesViewModel,
        itemState: MutableState<*>,
        itemMutableState: MutableState<*>,
        firedState: MutableState<*>,
        liveState: MutableState<*>
    ) {
        `$r8$classId` = 0
        `f$0` = header
        `f$1` = profile
        `f$2` = settings
        `f$3` = context
        `f$4` = actions
        `f$5` = model
        `f$6` = itemState
        // In this variant f$7 holds the mutable item state and f$8 the fired list, the reverse of
        // how the drawing variant uses those two slots.
        `f$7` = itemMutableState
        `f$8` = firedState
        `f$9` = liveState
    }

    /**
     * Every cast below is unchecked, so fields that do not match their branch fail with a
     * ClassCastException when invoke runs, not at construction.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val header = `f$0` as (LazyListIntervalContent) -> Unit
                val profile = `f$1` as Profile
                val settings = `f$2` as Settings
                val context = `f$3` as Context
                val actions = `f$4` as DropAppKtDropAppActions11
                val model = `f$5` as RulesViewModel
                // Stored as a MutableState but only read here, so the narrower State type is
                // enough.
                val itemState = `f$6` as State<*>
                val itemMutableState = `f$7` as MutableState<*>
                val firedState = `f$8` as State<*>
                val liveState = `f$9` as State<*>
                val content = o as LazyListIntervalContent
                header(content)
                // The fixed keys "note", "add-manual" and "fired-label" must stay unique among all
                // keys in the list, including those the key factories make for effect and fired
                // rows.
                content.item(key = "note", content = `_lambda$_1727036238`)
                val manualEffects = profile.manualEffects
                val manualKey = `CombinedContext$$ExternalSyntheticLambda0`(10)
                // One row per manual effect; with an empty list no effect rows appear, but the
                // add-manual row below is still added.
                content.items(
                    manualEffects.size,
                    `SimpleActor$1`(manualKey, manualEffects, 19),
                    ManualTabKtManualTabLambda21Lambda20InlinedItemsIndexedDefault2(manualEffects, 0),
                    ComposableLambdaImpl(
                        ManualTabKtManualTabLambda21Lambda20InlinedItemsIndexedDefault3(
                            manualEffects, settings, profile, context, actions, model, itemState, itemMutableState
                        ),
                        true,
                        -1091073711
                    )
                )
                val addManual = RulesHomeKtExternalSyntheticLambda7(actions, 1)
                content.item(key = "add-manual", content = ComposableLambdaImpl(addManual, true, -1940883479))
                // The label and fired rows are added only when the fired list is non-empty, so an
                // empty list leaves the add row last.
                if (!(firedState.value as List<*>).isEmpty()) {
                    content.item(key = "fired-label", content = `_lambda$_1738522099`)
                    // Keeps at most the first five entries in list order; a shorter list is kept
                    // whole.
                    val recent = (firedState.value as List<Fired>).take(5)
                    val ruleIds = recent.map { it.ruleId }
                    // For example, rule ids [a, b, a, c] with live {a, c} give the indices 0 and 3
                    // but not 2, because indexOf finds the first a at 0.
                    val live = liveState.value as Set<*>
                    // first occurrence of each rule that is currently live
                    val liveIndices = ruleIds.indices
                        .filter { live.contains(ruleIds[it]) && ruleIds.indexOf(ruleIds[it]) == it }
                        .toSet()
                    val firedKey = `CombinedContext$$ExternalSyntheticLambda0`(11)
                    content.items(
                        recent.size,
                        `SimpleActor$1`(firedKey, recent, 20),
                        ManualTabKtManualTabLambda21Lambda20InlinedItemsIndexedDefault2(recent, 5),
                        ComposableLambdaImpl(
                            `AndroidAutofillManager$requestAutofill$1`(recent, liveIndices, 1),
                            true,
                            -1091073711
                        )
                    )
                }
                return Unit
            }
            else -> {
                val alphaProvider = `f$0` as () -> Any?
                val textRect = `f$1` as Rect
                val poses = `f$2` as List<*>
                val graph = `f$3` as TextDynamicsGraph
                val frameProvider = `f$4` as () -> Any?
                val contentLayer = `f$5` as GraphicsLayer
                val inkLayer = `f$6` as GraphicsLayer
                val erasedLayer = `f$8` as GraphicsLayer
                val originalLayer = `f$9` as GraphicsLayer
                val overlayLayer = `f$7` as GraphicsLayer
                // The argument must be the draw scope of a layout node; the result is always Unit.
                val scope = o as LayoutNodeDrawScope
                // Content is drawn first so the layers below paint over it; when alpha is zero or
                // the patch is empty, only the content is drawn.
                scope.drawContent()
                // NaN or infinite alpha becomes 0; finite values are clamped, so 1.4 becomes 1 and
                // -0.2 becomes 0.
                val alpha = (alphaProvider() as Float).takeIf { it.isFinite() }?.coerceIn(0.0f, 1.0f) ?: 0.0f
                if (alpha != 0.0f) {
                    val width = scope.size.width
                    val height = scope.size.height
                    val bottom = textRect.bottom
                    val right = textRect.right
                    val left = textRect.left
                    val top = textRect.top
                    // The union starts as the text rect itself, so the patch covers at least the
                    // text even when no pose is visible.
                    var maxRight = right
                    var maxBottom = bottom
                    var minTop = top
                    var minLeft = left
                    // grow the text rect to cover each visible pose's rotated bounds
                    for (item in poses) {
                        val pose = item as FfiDynamicsPose
                        if (!(pose.opacity <= 0.0f)) {
                            val rectWidth = right - left
                            // Source coordinates are fractions of the text rect; with left 100,
                            // width 200, source x 0.25 and w 0.5, the source centre is at 100 +
                            // 0.5 * 200 = 200, before the pose's x offset is added.
                            val centerX = pose.x + ((pose.source.w * 0.5f + pose.source.x) * rectWidth + left)
                            val rectHeight = bottom - top
                            val centerY = pose.y + ((pose.source.h * 0.5f + pose.source.y) * rectHeight + top)
                            val halfWidth = abs(pose.scaleX) * (pose.source.w * rectWidth) * 0.5f
                            val halfHeight = abs(pose.scaleY) * (pose.source.h * rectHeight) * 0.5f
                            // Half-extents of the rotated box: at a rotation of pi/2, a half width
                            // of 50 and a half height of 10 give extentX 10 and extentY 50.
                            val extentX = abs(sin(pose.rotation)) * halfHeight + abs(cos(pose.rotation)) * halfWidth
                            val extentY = abs(cos(pose.rotation)) * halfHeight + abs(sin(pose.rotation)) * halfWidth
                            minLeft = min(minLeft, centerX - extentX)
                            maxRight = max(maxRight, centerX + extentX)
                            minTop = min(minTop, centerY - extentY)
                            maxBottom = max(maxBottom, centerY + extentY)
                        }
                    }
                    // Pads by 6 units, rounds outward and clamps to the scope size; for example
                    // minLeft 3 gives floor(-3) = -3, clamped to 0.
                    val patchRect = Rect(
                        floor(minLeft - 6.0f).coerceIn(0.0f, width),
                        floor(minTop - 6.0f).coerceIn(0.0f, height),
                        ceil(maxRight + 6.0f).coerceIn(0.0f, width),
                        ceil(maxBottom + 6.0f).coerceIn(0.0f, height)
                    )
                    val boundedRect = boundedPatch(textRect, scope.size.width, scope.size.height)
                    // If either rect is empty, no shader is bound and no layer is recorded or
                    // drawn in this pass.
                    if (!patchRect.isEmpty && !boundedRect.isEmpty) {
                        val frame = frameProvider() as DetectionFrame?
                        val viewportWidth = scope.size.width
                        val viewportHeight = scope.size.height
                        val ink = graph.ink
                        for (pair in graph.inputs) {
                            val shader = pair.first as RuntimeShader
                            // If any input fails to bind, drawing stops here with the content
                            // already drawn; shaders bound earlier in the loop keep their new
                            // uniforms.
                            if (!(pair.second as ContentShaderInput)
                                    .bind(frame, contentRect(null, frame), viewportWidth, viewportHeight)) {
                                return Unit
                            }
                            // Only the ink shader renders into the bounded rect; every other
                            // shader renders into the padded patch.
                            val outputRect = if (shader == ink) boundedRect else patchRect
                            // The text rect is passed as its origin plus its size, built from the
                            // same edges used for the pose bounds.
                            shader.setFloatUniform("rect", textRect.left, textRect.top, right - textRect.left, bottom - textRect.top)
                            shader.setFloatUniform("viewport", viewportWidth, viewportHeight)
                            // The output rect's top-left is passed both alone and with its size,
                            // all in draw-scope coordinates.
                            shader.setFloatUniform("layerOrigin", outputRect.left, outputRect.top)
                            shader.setFloatUniform(
                                "outputRect",
                                outputRect.left,
                                outputRect.top,
                                outputRect.right - outputRect.left,
                                outputRect.bottom - outputRect.top
                            )
                        }
                        val patchLeft = patchRect.left
                        val patchTop = patchRect.top
                        // Patch edges are whole numbers after floor and ceil, so rounding changes
                        // the size only where an edge was clamped to a fractional scope size.
                        val layerSize = IntSize(
                            (patchRect.right - patchLeft).roundToInt(),
                            (patchRect.bottom - patchTop).roundToInt()
                        )
                        // Content is recorded before the three records below because each takes
                        // contentLayer as its source.
                        contentLayer.clip = true
                        with(scope) {
                            contentLayer.record(layerSize, TextDynamicsLayerKtExternalSyntheticLambda7(patchRect, scope, 0))
                        }
                        // Each effect reads its input through the shader uniform named "layers".
                        val inkEffect = RenderEffect.createRuntimeShaderEffect(ink, "layers")
                        // Ink, erased and original are each recorded from the content layer with
                        // their own effect; ink is limited to the bounded rect, the other two use
                        // the full patch.
                        textDynamicsLayerLambda35Lambda34Record(scope, patchRect, contentLayer, inkLayer, Api(inkEffect), boundedRect)
                        val erasedEffect = RenderEffect.createRuntimeShaderEffect(graph.erased, "layers")
                        textDynamicsLayerLambda35Lambda34Record(scope, patchRect, contentLayer, erasedLayer, Api(erasedEffect), patchRect)
                        val originalEffect = RenderEffect.createRuntimeShaderEffect(graph.original, "layers")
                        textDynamicsLayerLambda35Lambda34Record(scope, patchRect, contentLayer, originalLayer, Api(originalEffect), patchRect)
                        // The overlay is recorded after the erased and ink layers because its
                        // lambda draws from both.
                        overlayLayer.clip = true
                        with(scope) {
                            overlayLayer.record(
                                layerSize,
                                FilterLayerKtExternalSyntheticLambda10(erasedLayer, patchRect, poses, textRect, boundedRect, inkLayer, 2)
                            )
                        }
                        // Only the overlay fades with alpha; the original layer underneath is
                        // drawn at full opacity.
                        overlayLayer.alpha = alpha
                        // Layers are recorded in patch-local size, so translating by the patch's
                        // top-left puts them back over the text, original first and overlay on
                        // top.
                        scope.translate(patchLeft, patchTop) {
                            drawLayer(originalLayer)
                            drawLayer(overlayLayer)
                        }
                    }
                }
                return Unit
            }
        }
    }
}
