/*
 * Bundles several UI callbacks into one function object. Each constructor fixes classId and stores
 * up to five captured values in field0 to field4. invoke then casts those fields back and runs the
 * branch that classId selects. The branches handle a setup exit, a content-picker registration,
 * two DrawScope renderers, edits to a JSON parameter map, a WebView factory for a challenge page,
 * and a media import. Instances share no state with each other; a branch changes only the states,
 * caches and paints it was built with. The slot each constructor writes must match the cast in its
 * branch, or invoke throws a ClassCastException.
 */
package com.ixlaren.drop.ui

import android.content.Context
import android.net.Uri
import android.text.TextPaint
import androidx.activity.compose.ActivityResultLauncherHolder
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.nativeCanvas
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.from
import com.ixlaren.drop.data.MediaAssets
import com.ixlaren.drop.effects.ImageBitmapCache
import com.ixlaren.drop.effects.MosaicCache
import com.ixlaren.drop.effects.MosaicSource
import com.ixlaren.drop.effects.ShutdownCard
import com.ixlaren.drop.effects.bitmapRectFor
import com.ixlaren.drop.effects.contentRect
import com.ixlaren.drop.ui.effects.Knob
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.setEnabled
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.online.TurnstileDelivery
import com.ixlaren.drop.ui.online.TurnstileJsBridge
import com.ixlaren.drop.ui.online.TurnstileWebClient
import com.ixlaren.drop.ui.settings.MediaAssetsImport
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

// Lambda bodies from several screens, chosen by [classId].
@Suppress("UNCHECKED_CAST")
class DropAppLambda48 : (Any?) -> Any? {
    /**
     * Selects the branch in invoke. Four constructors hard-code it (0, 1, 7, 8), and two take it
     * from the caller. Any value without its own branch falls through to the media-import branch.
     */
    val classId: Int
    /**
     * Untyped slots for the captured values; their meaning depends on classId. A slot that a
     * branch does not read still has to be assigned, because every field is a val.
     */
    val field0: Any?; val field1: Any?; val field2: Any?
    val field3: Any?; val field4: Any?

    constructor(holder: ActivityResultLauncherHolder<String>, registry: ActivityResultRegistry, key: String,
            contract: ActivityResultContracts.GetContent, state: MutableState<*>) {
        // The order here is fixed by branch 1, which reads the holder from field2, the registry
        // from field4, the key from field1, the contract from field3 and the callback state from
        // field0.
        classId = 1
        field2 = holder; field4 = registry; field1 = key; field3 = contract; field0 = state
    }

    constructor(state: MutableState<*>, callback: Any, dropped: MutableState<*>, context: Context, state2: MutableState<*>) {
        // Branch 0 reads the slots in the same order they are written here, so field3 carries the
        // Context that it passes to powerOnThenFire.
        classId = 0
        field0 = state; field1 = callback; field2 = dropped; field3 = context; field4 = state2
    }

    constructor(first: Any?, second: Any?, third: Any?, state: MutableState<*>, state1: MutableState<*>, id: Int) {
        // The caller picks the branch through id. The first three values land in field4, field1
        // and field3, and the two states land in field0 and field2.
        classId = id
        field4 = first; field1 = second; field3 = third; field0 = state; field2 = state1
    }

    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, fifth: Any?, id: Int) {
        // The caller picks the branch through id. Values go to field0, field2, field4, field1 and
        // field3 in that order, which is the layout the drawing, knob and toggle branches read
        // back.
        classId = id
        field0 = first; field2 = second; field4 = third; field1 = fourth; field3 = fifth
    }

    constructor(challengeUrl: String, delivery: TurnstileDelivery, ready: MutableState<*>, err: MutableState<*>,
            token: MutableState<*>) {
        // Branch 7 uses this layout: it reads field1 as the URL, field3 as the delivery, and
        // field0, field2 and field4 as the ready, error and token states.
        classId = 7
        field1 = challengeUrl; field3 = delivery; field0 = ready; field2 = err; field4 = token
    }

    constructor(scope: CoroutineScope, state: MutableState<*>, assets: MediaAssets, nextID: MutableState<*>,
            callback: MutableState<*>) {
        // The media-import branch (else) reads the scope from field1, the target state from
        // field0, the assets from field3, and the two Int states from field2 and field4.
        classId = 8
        field1 = scope; field0 = state; field3 = assets; field2 = nextID; field4 = callback
    }

    /**
     * arg is the lambda's single parameter, and its type depends on the branch. It can be a
     * SetupExit, a DisposableEffectScope, a DrawScope, a JsonElement, a Boolean, a Context or a
     * List of Uri. Branch 7 returns the new WebView, branch 1 returns the DisposableEffectResult,
     * and every other branch returns Unit.
     */
    override fun invoke(arg: Any?): Any? {
        when (classId) {
            0 -> {
                val state = field0 as MutableState<Any?>
                val callback = field1
                val dropped = field2 as MutableState<*>
                val list = field3 as Context
                val state2 = field4 as MutableState<*>
                val exitresult = arg as SetupExit
                    // The state is cleared on every exit, whether or not power-on follows.
                    state.value = null
                    // When powerOn is false, nothing else happens and fireRuleId is ignored.
                    if (exitresult.powerOn) {
                        val ruleId = exitresult.fireRuleId
                        powerOnThenFire(callback, dropped, list, state2, ruleId)
                    }
                return Unit
            }
            1 -> {
                val launcher = field2 as ActivityResultLauncherHolder<String>
                val state = field4 as ActivityResultRegistry
                val key = field1 as String
                val contract = field3 as ActivityResultContracts.GetContent
                val state2 = field0 as MutableState<(Uri?) -> Unit>
                
                val wrapper = arg as DisposableEffectScope
                // The callback reads state2.value only when a result arrives. A lambda swapped
                // into the state after registration is still the one that receives the Uri, or
                // null when nothing was picked.
                val callback = ActivityResultCallback<Uri?> { state2.value(it) }

                // Picks a free request code for the key, delivers any result already
                // pending for it and hands back the launcher.
                launcher.launcher = state.register(key, contract, callback)
                
                // Unregistering on dispose stops the registry from keeping the key and its
                // callback after the effect leaves composition.
                return wrapper.onDispose { launcher.unregister() }
            }
            2 -> {
                // Mosaic pixelate effect: draws the frame's content region at block resolution
                val getFrame = field0 as kotlin.jvm.functions.Function0<DetectionFrame?>
                val spec = field1 as EffectSpec.Pixelate
                val cache = field2 as MosaicCache
                val imageCaches = field3 as ImageBitmapCache
                val baseRect = field4 as kotlin.jvm.functions.Function0<androidx.compose.ui.geometry.Rect>
                val scope = arg as androidx.compose.ui.graphics.drawscope.DrawScope
                val frame = getFrame()
                // Packs the rounded width into the high 32 bits and the height into the low 32
                // bits. For example, 1080.4 by 720.6 becomes (1080 shl 32) or 721, and the draw
                // calls below unpack 1080 and 721 again.
                val target = (scope.size.width.roundToInt().toLong() shl 32) or (scope.size.height.roundToInt().toLong() and 0xFFFFFFFFL)
                val rect = contentRect(baseRect, frame)
                var source: MosaicSource? = null
                val block = spec.blockPx
                if (frame != null && rect != null) {
                    var inv = cache.key.changed(frame, rect)
                    // The source is rebuilt only when the cache key reports a change or the block
                    // size differs from the cached one. Otherwise the cached source is reused, so
                    // steady frames skip bitmap work.
                    if (inv || block != cache.blockPx) {
                        cache.blockPx = block
                        val boundsRect = bitmapRectFor(frame, rect)
                        if (boundsRect != null) {
                            // Blocks below 1 are clamped to 1, so the divisions below never divide
                            // by zero or by a fraction.
                            val cellX = kotlin.math.max(1f, block)
                            val cellY = cellX
                            // For example, a 400-pixel-wide region with 20-pixel blocks gives outW
                            // 20. The result is then clamped to between 1 and the bitmap crop
                            // width, so it never upscales.
                            val outW = ((rect.right - rect.left) / cellX).roundToInt().coerceIn(1, boundsRect.width)
                            val outH = ((rect.bottom - rect.top) / cellY).roundToInt().coerceIn(1, boundsRect.height)
                            // The region is downscaled only when the grid is coarser than the
                            // crop. If both sides already fit, the crop is drawn as it is.
                            if (outW < boundsRect.width || outH < boundsRect.height) {
                                // Downscale the cropped region so each pixel stands for one block
                                val m = android.graphics.Matrix()
                                m.setScale(outW.toFloat() / boundsRect.width, outH.toFloat() / boundsRect.height)
                                // A failed createBitmap yields null, so source stays null and the
                                // frame draws black.
                                val scaledBitmap = kotlin.runCatching { android.graphics.Bitmap.createBitmap(frame.bitmap, boundsRect.left, boundsRect.top, boundsRect.width, boundsRect.height, m, false) }.getOrNull()
                                if (scaledBitmap != null) source = MosaicSource.Scaled(scaledBitmap)
                            } else {
                                source = MosaicSource.Direct(frame.bitmap, boundsRect)
                            }
                        }
                        // Null is also cached here, when bitmapRectFor or createBitmap fails.
                        // Later frames with an unchanged key keep drawing black until the key or
                        // the block size changes.
                        cache.source = source
                      } else {
                        source = cache.source
                      }
                }
                // A missing frame or content rect also leaves source null, which draws a black
                // rect.
                when (source) {
                    is MosaicSource.Direct -> {
                        val i = source.src
                        val b = source.bitmap
                        // Only the crop at (left, top) of size width by height is stretched over
                        // the whole target size. A recycled bitmap draws black instead.
                        if (!b.isRecycled) scope.drawImage(imageCaches.of(b), srcOffset = androidx.compose.ui.unit.IntOffset(i.left, i.top), srcSize = androidx.compose.ui.unit.IntSize(i.width, i.height), dstSize = androidx.compose.ui.unit.IntSize((target shr 32).toInt(), (target and 0xFFFFFFFFL).toInt()))
                         else scope.drawRect(androidx.compose.ui.graphics.Color.Black)
                    }
                    is MosaicSource.Scaled -> {
                        val b = source.bitmap
                        // The small scaled bitmap is stretched to the full target size, which
                        // turns each of its pixels into a visible block.
                        if (!b.isRecycled) scope.drawImage(imageCaches.of(b), dstSize = androidx.compose.ui.unit.IntSize((target shr 32).toInt(), (target and 0xFFFFFFFFL).toInt()))
                         else scope.drawRect(androidx.compose.ui.graphics.Color.Black)
                    }
                    null -> scope.drawRect(androidx.compose.ui.graphics.Color.Black)
                }
                return Unit
            }
            3 -> {
                val paints = field2 as TextPaint
                val card = field0 as ShutdownCard?
                val line = field1 as TextPaint
                val textRender = field3 as String
                val textSize = field4 as android.graphics.Paint
                val scope = arg as androidx.compose.ui.graphics.drawscope.DrawScope
                val canvases = scope.drawContext.canvas.nativeCanvas
                // The canvas is cleared to opaque black before the null check, so a missing card
                // still paints a black screen.
                canvases.drawColor(0xFF000000.toInt())
                if (card == null) return Unit
                paints.textSize = card.textSize
                var targets = 0
                for (value in card.lines) {
                    // Each line's baseline drops by lineHeight. With textTop 100, textSize 40 and
                    // lineHeight 50, the baselines are 140, 190 and 240.
                    canvases.drawText(value as String, card.x, card.textTop + card.textSize + targets++ * card.lineHeight, paints)
                }
                val rect = card.button
                val color = card.radius
                // card.radius serves as both corner radii, and the Paint held in textSize fills
                // the button.
                canvases.drawRoundRect(rect.left, rect.top, rect.right, rect.bottom, color, color, textSize)
                line.textSize = card.labelSize
                var layout = rect.top
                val id = 0.7f * card.labelSize
                // The baseline sits 0.35 labelSize below the button's vertical centre. With top
                // 500, bottom 600 and labelSize 20, y is 500 plus 114/2, which is 557.
                canvases.drawText(textRender, rect.center.x, layout + (rect.bottom - layout + id) / 2f, line)
                return Unit
            }
            4 -> {
                val configMap = field1 as Map<String, JsonElement>
                val itemField = field4 as DropEffectFile?
                val item = field3 as Knob
                val expandedState = field0 as MutableState<Any?>
                val valState = field2 as MutableState<Map<String, JsonElement>>
                val result = arg as JsonElement
                // Clearing expandedState closes whatever was expanded before the value is stored.
                expandedState.value = null
                // For text_replacement effects, the knob result is merged over the saved config
                // and reparsed. min_interval, max_interval and visible_for are then copied from
                // the parsed params, so values that were adjusted during parsing replace the raw
                // ones. Map plus keeps the right-hand entry on key clashes.
                valState.value = if (itemField?.type == "text_replacement") {
                    val updated = valState.value + (item.key to result)
                    val params = from(JsonObject(configMap + updated)).params()
                    val overrides = listOf("min_interval", "max_interval", "visible_for").associateWith { params.getValue(it) }
                    updated + overrides
                  } else {
                    // Other effect types just store the knob's key with the new result, replacing
                    // any earlier value under that key.
                    valState.value + (item.key to result)
                }
                return Unit
            }
            5 -> {
                val coroutineScope = field3 as androidx.compose.runtime.State<Any>
                val callback = field0 as MutableState<Boolean>
                val dropped = field1 as CoroutineScope
                val state = field2 as MutableState<Map<String, JsonElement>>
                val value = field4 as String
                val on = arg as Boolean
                // Toggles the effect named by the String held in field4. Branch 6 does the same,
                // with the name taken from a PickableEffect.
                setEnabled(dropped, coroutineScope, callback, state, value, on)
                return Unit
            }
            6 -> {
                val callback2 = field3 as androidx.compose.runtime.State<Any>
                val state2 = field0 as MutableState<Boolean>
                val callback = field1 as CoroutineScope
                val target = field4 as PickableEffect
                val selectedState = field2 as MutableState<Map<String, JsonElement>>
                val value = arg as Boolean
                // Same call as branch 5, except the effect name comes from target.name.
                setEnabled(callback, callback2, state2, selectedState, target.name, value)
                return Unit
            }
            7 -> {
                // WebView hosting the challenge iframe; results come back through the DropNative bridge.
                val challengeUrl = field1 as String
                val delivery = field3 as TurnstileDelivery
                val ready = field0 as MutableState<Boolean>
                val err = field2 as MutableState<Boolean>
                val token = field4 as MutableState<TurnstileDelivery?>
                val ctx = arg as Context
                // Builds a WebView with a transparent background, so only the iframe's own content
                // shows over the host UI.
                val wv = android.webkit.WebView(ctx)
                wv.setBackgroundColor(android.graphics.Color.TRANSPARENT)

                wv.settings.javaScriptEnabled = true
                wv.settings.domStorageEnabled = true
                // Turns on third-party cookies for this WebView, which lets the challenge iframe,
                // served from its own origin, keep cookies.
                android.webkit.CookieManager.getInstance().setAcceptThirdPartyCookies(wv, true)
                // The bridge object is exposed to page script as the global DropNative, which the
                // script below calls with onReady, onError and onToken.
                wv.addJavascriptInterface(TurnstileJsBridge(wv, delivery, ready, err, token), "DropNative")
                wv.webViewClient = TurnstileWebClient(challengeUrl, delivery, err)
                // The URL is embedded as a JSON string literal with "<" escaped so it cannot close the script tag.
                val encodedUrl = Json.encodeToString(String.serializer(), challengeUrl)
                    .replace("<", "\\u003c")
                // The script accepts only messages whose source is the iframe's window and whose
                // origin matches the challenge URL. The data must have type drop-turnstile and an
                // own token property. delivered lets exactly one error or token through. A null
                // token is passed on as an empty string, while a non-string or empty token is
                // ignored.
                val bridgeScript = "\n" +
                    "    const frame = document.getElementById('challenge');\n" +
                    "    const challengeUrl = __CHALLENGE_URL__;\n" +
                    "    const expectedOrigin = new URL(challengeUrl).origin;\n" +
                    "    let delivered = false;\n" +
                    "    window.addEventListener('message', function(event) {\n" +
                    "        if (delivered || event.source !== frame.contentWindow || event.origin !== expectedOrigin) return;\n" +
                    "        const data = event.data;\n" +
                    "        if (!data || data.type !== 'drop-turnstile' || !Object.prototype.hasOwnProperty.call(data, 'token')) return;\n" +
                    "        if (data.error === true) { delivered = true; DropNative.onError(); return; }\n" +
                    "        if (data.token !== null && (typeof data.token !== 'string' || data.token.length === 0)) return;\n" +
                    "        delivered = true;\n" +
                    "        DropNative.onToken(data.token === null ? '' : data.token);\n" +
                    "    });\n" +
                    "    frame.addEventListener('load', function() { DropNative.onReady(); });\n" +
                    "    frame.src = challengeUrl;\n"
                // The iframe's src is assigned only by the script, after its load listener is
                // attached, so onReady fires for the challenge page load.
                val html = """<!doctype html><meta name="viewport" content="width=device-width, initial-scale=1">
        <style>html,body{margin:0;background:transparent}iframe{border:0;width:100%;height:120px}</style>
        <iframe id="challenge" title="Quick check"></iframe>
        <script>${bridgeScript.replace("__CHALLENGE_URL__", encodedUrl)}</script>
    """.trimIndent()
                // Using challengeUrl as the base URL gives the inline page that URL as its base
                // and origin. No history URL is set.
                wv.loadDataWithBaseURL(challengeUrl, html, "text/html", "UTF-8", null)
                return wv
            }
            else -> {
                val scope = field1 as CoroutineScope
                val state = field0 as MutableState<*>
                val assets = field3 as MediaAssets
                val nextID = field2 as MutableState<Int>
                val callback = field4 as MutableState<Int>
                val files = arg as List<Uri>
                // An empty selection launches nothing, so no coroutine is started when the picker
                // returns no files.
                if (!files.isEmpty()) {
                    scope.launch(block = MediaAssetsImport(files, state, assets, nextID, callback, null))
                }
                return Unit
            }
        }
    }
}
