/*
 * Renders a Compose layer that covers content with a censor graphic labelled by the spec's
 * phrases. The composable normalises the spec and keeps a random seed and a start time. A launched
 * effect advances a progress float, which the Canvas reads on every frame. Before drawing, it
 * builds and remembers what the chosen style needs: a caution-tape renderer, one text layout per
 * phrase, a runtime pattern shader, or dialog chrome with icons. Most of these are keyed on the
 * size that onSizeChanged writes into state. The draw pass either draws the tape and returns, or
 * layers a pattern or background fill, a blur tint, a dialog, a glow and border, and a centred
 * phrase.
 */
package com.ixlaren.drop.effects

import android.graphics.BitmapShader
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.RuntimeShader
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.os.SystemClock
import android.text.Layout
import android.text.StaticLayout
import android.text.TextPaint

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.IntSize
import androidx.core.graphics.drawable.toBitmap

import com.IxlaRen.SubControl.R
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.LabelledCensorSpec

import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt
import kotlin.math.sign
import kotlin.random.Random

// Styles that compose the sampled content beneath the layer.
val SAMPLING_STYLES: Set<CensorStyle> = setOf(CensorStyle.Glitch, CensorStyle.Blur, CensorStyle.Static)

// Value of the pattern shader's "kind" uniform for each shader-drawn style.
val PATTERN_KINDS: Map<CensorStyle, Float> = mapOf(
	CensorStyle.Matrix to 3.0f,
	CensorStyle.Grid to 4.0f,
	CensorStyle.Stripy to 5.0f,
)

/**
 * Maps the spec's font key to a system family, and the result is always bold. Both "mono" and
 * "pixel" give monospace, and any unknown key falls back to sans-serif.
 */
fun labelledTypeface(font: String): Typeface {
	val family = when (font) {
		"mono" -> "monospace"
		"serif" -> "serif"
		"pixel" -> "monospace"
		else -> "sans-serif"
	}
	return Typeface.create(family, Typeface.BOLD)
}

/**
 * The width is clamped to at least 1, so a zero or negative measured width still builds a layout.
 * Padding is off, so the layout's height is the tight value that the shrink loop compares against
 * its limit.
 */
private fun buildLayout(text: String, paint: TextPaint, width: Int): StaticLayout {
	return StaticLayout.Builder.obtain(text, 0, text.length, paint, width.coerceAtLeast(1))
		.setAlignment(Layout.Alignment.ALIGN_CENTER)
		.setIncludePad(false)
		.build()
}

/**
 * Draws a labelled censor with the spec's phrases: a shader pattern, caution
 * tape or a mock dialog window. [content] is composed beneath it for the
 * styles in [SAMPLING_STYLES].
 */
@Composable
fun LabelledCensorLayer(
	spec: LabelledCensorSpec,
	active: Boolean,
	content: @Composable (backdrop: MutableFloatState) -> Unit,
) {
	// Everything below reads the normalised copy, never the raw spec, and it is recomputed only
	// when the spec object changes.
	val style = remember(spec) { spec.normalised() }
	// Fixed for the life of this composition, in 0 until 0xFFF1. It seeds the pattern shader, the
	// tape layout, the first phrase and the dialog choices.
	val glyphSeed = remember { Random.nextInt(0xFFF1) }
	// Passed with progress to animateCensorPulse each time the effect below restarts.
	val startTime = remember { SystemClock.elapsedRealtime() }
	// Animation progress, advanced by the effect below.
	val progress = remember { mutableFloatStateOf(0.0f) }
	// Last measured size, starting at 1x1 so the first composition has no zero dimensions. Writing
	// it from onSizeChanged recomposes and rebuilds every size-keyed remember.
	val key = remember { mutableStateOf(IntSize(1, 1)) }

	// Dialog styles move only when they cycle phrases. Other styles move unless they are Blur or
	// have zero speed. The value serves only as an effect key.
	val dynamic = if (style.style.dialog) style.cycle else style.style != CensorStyle.Blur && style.speed > 0.0f

	// Changing either key cancels the running effect and starts a new one.
	LaunchedEffect(dynamic, active) {
		animateCensorPulse(active, style, progress, startTime)
	}

	val w = key.value.width.coerceAtLeast(1)
	val h = key.value.height.coerceAtLeast(1)
	// A colour whose argb() is null falls back to white.
	val labelColour = style.textColour.argb() ?: Color.WHITE
	// At least 1, so the phrase list, the modulo and the hash scaling below never work with zero.
	val phraseCount = style.phrases.size.coerceAtLeast(1)

	val tapeRenderer = if (style.style != CensorStyle.CautionTape) {
		null
	} else {
		val dm = LocalContext.current.resources.displayMetrics
		// Shorter screen side in units of 1080 px. For example, a 720 px wide portrait screen
		// gives about 0.667.
		val baseW = min(dm.widthPixels, dm.heightPixels).coerceAtLeast(1) / 1080.0f
		remember(style, w, h, baseW) {
			// The seed is handed over as a Double scaled down by 655.21, so a seed of 1310 gives
			// about 2.0.
			CautionTapeRenderer(style, CautionTapeLayout(w.toFloat(), h.toFloat(), baseW, style.size, glyphSeed / 655.21, style.phrases.size))
		}
	}

	// One centred label layout per phrase, shrunk until it fits half the height.
	val phraseLayouts = remember(style, w, h) {
		// Tape and dialog styles draw their own text. The empty list makes the centred-tile lookup
		// at the end return null.
		if (style.style == CensorStyle.CautionTape || style.style.dialog) return@remember emptyList()
		List(phraseCount) { i ->
			val text = style.phrases.getOrNull(i).orEmpty()
			// Text may use 88% of the width and half of the height.
			val textWidth = (w * 0.88f).toInt()
			val maxHeight = (h * 0.5f).toInt().coerceAtLeast(1)
			val paint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
				color = labelColour
				typeface = labelledTypeface(style.font)
				// Starts at the smaller of 9% of the text width and 38% of the height limit, times
				// the spec size. For w=1000 and h=400 that is min(79.2, 76) = 76 × size.
				textSize = min(textWidth * 0.09f, maxHeight * 0.38f) * style.size
				if (style.shadow) setShadowLayer(1.5f, 0.0f, 1.0f, Color.BLACK)
			}
			var layout = buildLayout(text, paint, textWidth)
			// Shrinks by 15% per pass, for example 76, 64.6, 54.9, until the layout fits or the
			// size reaches 2. The loop always ends because the size falls geometrically.
			while (layout.height > maxHeight && paint.textSize > 2.0f) {
				paint.textSize *= 0.85f
				layout = buildLayout(text, paint, textWidth)
			}
			layout
		}
	}

	// Null for every style without an entry in PATTERN_KINDS, which skips the shader entirely.
	val patternKindValue = PATTERN_KINDS[style.style]
	// Remembered per kind only. Size, time, scale and colours are uniforms that the draw pass sets
	// on every frame.
	val patternShader = if (patternKindValue == null) null else remember(patternKindValue) {
		// AGSL program. A kind below 3.5 gives rain columns of width scale and rows of scale ×
		// 1.4, where each cell is an 8×6 grid holding a 5×7 glyph read from the atlas at x = glyph
		// × 5, with 16 glyphs. A kind below 4.5 draws 1 px grid rules plus a band that sweeps down
		// at 0.14 screens per time unit. Any other kind draws diagonal stripes with a period of
		// scale × 2, about 30% of it filled.
		val shader = RuntimeShader(
			"\n" + """
			uniform shader glyphs;
			uniform float2 size;
			uniform float time;
			uniform float kind;
			uniform float scale;
			uniform float seed;
			layout(color) uniform half4 accent;
			layout(color) uniform half4 background;

			float lh(float n) { return fract(sin(n * 127.1 + 311.7) * 43758.5453); }
			half4 main(float2 p) {
			    half3 rgb = background.rgb;
			    if (kind < 3.5) {
			        float col = floor(p.x / scale);
			        float row = floor(p.y / (scale * 1.4));
			        float rate = 3.0 + lh(col + seed) * 7.0;
			        float trail = 9.0 + floor(lh(col + 8.0) * 14.0);
			        float head = floor(time * rate + lh(col + 4.0) * 43.0);
			        float d = mod(head - row, 37.0);
			        float2 cell = floor(fract(p / float2(scale, scale * 1.4)) * float2(6.0, 8.0));
			        if (d < trail && cell.x < 5.0 && cell.y < 7.0) {
			            float glyph = floor(lh(col * 71.0 + row * 13.0 + floor(time * 2.0)) * 16.0);
			            half ink = glyphs.eval(float2(glyph * 5.0 + cell.x + 0.5, cell.y + 0.5)).a;
			            half light = half(max(0.0, 1.0 - d / trail));
			            half3 colour = mix(accent.rgb * light, half3(1.0), half(d < 1.0 ? 0.9 : 0.0));
			            rgb += colour * ink;
			        }
			    } else if (kind < 4.5) {
			        float2 cell = mod(p, float2(scale));
			        float rule = min(cell.x, cell.y) < 1.0 ? 0.5 : 0.0;
			        float band = max(0.0, 1.0 - abs(p.y / size.y - fract(time * 0.14)) * 20.0);
			        rgb = mix(rgb, accent.rgb, half(max(rule, band * band * 0.35)));
			    } else {
			        // Adding elapsed time moves a stripe's fixed phase toward the left.
			        float phase = (p.x + p.y * 0.4 + time * 28.0) / (scale * 2.0);
			        rgb = mix(rgb, accent.rgb, half(1.0 - smoothstep(0.28, 0.32, fract(phase))));
			    }
			    return half4(rgb, 1.0);
			}
			""".trimIndent() + "\n"
		)
		// Nearest filtering with clamping keeps the atlas pixels hard. The shader's +0.5 offsets
		// land on texel centres.
		shader.setInputShader("glyphs", BitmapShader(
			labelledGlyphAtlas, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP
		).apply { setFilterMode(BitmapShader.FILTER_MODE_NEAREST) }
		)
		// The kind and the seed never change for this remembered shader, so they are set once
		// here.
		shader.setFloatUniform("kind", patternKindValue)
		shader.setFloatUniform("seed", glyphSeed.toFloat())
		// The brush wraps the same shader, so per-frame uniform changes show up in the drawRect
		// call below.
		PatternShader(shader, FixedShaderBrush(shader))
	}
	val dialogChrome = if (!style.style.dialog) {
		null
	} else {
		val context = LocalContext.current
		// Rounded up to a power of two.
		val density = 2.0f.pow(ceil(log2(dialogScale(w.toFloat(), h.toFloat()).coerceAtLeast(1.0f))))
		// Density is the dialog scale rounded up to a power of two and at least 1. For example,
		// 2.3 gives log2 of 1.2, then ceil to 2, so 4. The chrome is rebuilt only when the scale
		// crosses such a step.
		remember(style, context, density) {
			// Any dialog style other than Windows or Macos uses the Gnome icons.
			val resources = when (style.style) {
				CensorStyle.Windows -> listOf(
					R.drawable.dialog_windows_warning,
					R.drawable.dialog_windows_error,
				)
				CensorStyle.Macos -> listOf(
					R.drawable.dialog_macos_warning,
					R.drawable.dialog_macos_error,
				)
				else -> listOf(
					R.drawable.dialog_gnome_warning,
					R.drawable.dialog_gnome_error,
				)
			}
			// Bitmap drawables are used as they are. Others are rasterised at 38 × density px, at
			// least 64; density 4 gives 152. checkNotNull throws if a resource yields null.
			val icons = resources.map { resource ->
				val drawable = checkNotNull(context.getDrawable(resource))
				if (drawable is BitmapDrawable) {
					drawable.bitmap
				} else {
					drawable.toBitmap(
						(38 * density).toInt().coerceAtLeast(64),
						(38 * density).toInt().coerceAtLeast(64),
					)
				}
			}
			DialogChrome(style, icons, density)
		}
	}

	// Shared paint that the draw pass mutates. Its style is reset to FILL after the border so
	// later frames start from a fill.
	val drawPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG) }
	// Sampling styles compose the content first, and the canvas then paints over it.
	val capturedKey = style.style in SAMPLING_STYLES
	// Macos and Gnome dialogs clip to the window shape. Everything else only clips to the layer
	// bounds.
	val cutMask = style.style == CensorStyle.Macos || style.style == CensorStyle.Gnome
	// The alpha byte is forced to opaque, so a translucent spec colour still yields a solid
	// accent. Null falls back to the fixed defaults.
	val accent = remember(style) { (style.colour.argb() ?: 0xFFB48CF0.toInt()) or 0xFF000000.toInt() }
	val background = remember(style) { (style.background.argb() ?: 0xFF0C0914.toInt()) or 0xFF000000.toInt() }

	// Keyed on the style enum only, so the shape is built once per style kind.
	val stripMask = remember(style.style) {
		GenericShape(censorWindowsShape(style))
	}

	Box(
		modifier = Modifier
			.fillMaxSize()
			.then(if (cutMask) Modifier.clip(stripMask) else Modifier.clipToBounds())
			.onSizeChanged { key.value = it },
	) {
		// The content receives the progress state as its backdrop argument.
		if (capturedKey) content(progress)
		Canvas(Modifier.fillMaxSize()) {
			// The native canvas is needed for the android.graphics paths, layouts and bitmaps
			// below.
			val c = drawContext.canvas.nativeCanvas
			val renderer = tapeRenderer
			if (renderer != null) {
				// Every tape length below is a multiple of pw.
				val pw = renderer.t
				val t = progress.floatValue
				// Without motion every strip is drawn fully laid out.
				val still = !active || style.speed <= 0.0f
				// Each strip starts after its own delay in side units and fully extends 0.34 units
				// later. For example, a delay of 0.2 and a side of 0.37 give prog 0.5.
				val side = if (still) 0.0f else t * renderer.speed
				val dispAmt = if (still) 0.0 else t * renderer.speed * 0.45 * pw
				val layout = renderer.layout
				val originX = layout.width / 2.0f
				val originY = layout.height / 2.0f
				layout.strips.forEach { s ->
					val prog = if (still) 1.0f
					else ((side - s.delay) / 0.34f).coerceIn(0.0f, 1.0f)
					// Strips whose delay has not yet passed draw nothing.
					if (prog <= 0.0f) return@forEach
					// Ease-out extension of the strip; the crumple fades in after 45% progress.
					val ease = 1.0f - (1.0f - prog).pow(4)
					// Quartic ease-out: prog 0.5 gives an ease of 0.9375. crinkle stays at 1 until
					// prog reaches 0.45, then falls smoothly to 0 at prog 1; prog 0.725 gives
					// crumple 0.5 and crinkle 0.5. A still strip has prog 1, so crinkle is 0.
					val extent = (s.s1 - s.s0) * ease
					val tip = extent + s.s0
					val crumple = ((prog - 0.45f) / 0.55f).coerceIn(0.0f, 1.0f)
					val crinkle = 1.0f - (3.0f - crumple * 2.0f) * (crumple * crumple)
					val deg = Math.toDegrees(s.angle.toDouble()).toFloat()
					// The tail starts at least pw before s0 and at least 2 × pw behind the tip.
					val startX = min(s.s0 - pw, tip - pw * 2.0f)
					val shade = renderer.shadows
					// The shadow is drawn first and offset down, so the body covers it. The index
					// (crinkle × 5) rounded lies in 0..5, so shadows needs six paints.
					if (shade != null) {
						val grow = 1.0f + (0.09f * pw) * (1.0f + crinkle * 1.3f)
						val down = (0.03f * pw) * (1.0f + crinkle * 1.8f)
						val dropped = (0.075f * pw) * (1.0f + crinkle * 1.8f)
						c.save()
						c.translate(originX + s.cx + down, originY + s.cy + dropped)
						c.rotate(deg)
						c.translate(tip * s.dir, 0.0f)
						c.scale(grow * s.dir, renderer.hw + grow)
						// The x values are divided by grow because the canvas was scaled by grow
						// just before.
						c.drawRect((startX - tip) / grow, -1.0f, 1.0f, 1.0f, shade[(crinkle * 5.0f).roundToInt()])
						c.restore()
					}
					// Scroll offset of the tape body, wrapped to a positive remainder.
					val travel = s.dir * (extent + dispAmt)
					// Each strip's key shifts its scroll by 10.4 × pw × key. The modulus is 51.2 ×
					// pw. With pw 10 the modulus is 512, so a raw value of -100 wraps to 412.
					val raw = travel - (0.8f * 13) * pw * s.key
					val modulus = pw * 0.8f * 64.0
					val sx = (raw % modulus).let { if (it == 0.0 || sign(it) == sign(modulus)) it else it + modulus }.toFloat()

					c.save()
					// Every path and text x below subtracts sx, which cancels this translate. The
					// outline stays in place, and only what the paints draw in local coordinates,
					// such as a shader, shifts by sx.
					c.translate(originX + s.cx, originY + s.cy)
					c.rotate(deg)
					c.translate(sx, 0.0f)
					// The crinkled end flares up to 5% taller than the body.
					val halfH = renderer.hw * (1.0f + 0.05f * crinkle)
					val fold = 0.08f * pw
					val tooth = 0.035f * pw
					// The flat edge runs to 1.8 × pw behind the tip. When crinkled, two cubics
					// bulge from hw out to halfH before the torn edge.
					val overhang = tip - pw * 1.8f
					val path = renderer.path
					// One Path instance is reused for every strip, so it is cleared each time.
					path.rewind()
					path.moveTo(s.dir * startX - sx, -renderer.hw)
					if (crinkle > 0.0f) {
						path.lineTo(s.dir * overhang - sx, -renderer.hw)
						path.cubicTo(
							s.dir * (overhang + pw * 0.6f) - sx, -renderer.hw,
							s.dir * (overhang + pw * 1.2f) - sx, -halfH,
							s.dir * (tip - CautionTapeRenderer.outlineTorn(fold, tooth, -halfH)) - sx, -halfH,
						)
					} else {
						path.lineTo(s.dir * (tip - CautionTapeRenderer.outlineTorn(fold, tooth, -halfH)) - sx, -halfH)
					}
					// Torn edge: every other step is cut back by a tooth.
					val from = ceil(-halfH / fold).toInt()
					val to = floor(halfH / fold).toInt()
					for (j in from..to) {
						val along = j * fold
						val drop = if (Math.floorMod(j, 2) == 0) tooth else 0.0f
						path.lineTo(s.dir * (tip - drop) - sx, along)
					}
					path.lineTo(s.dir * (tip - CautionTapeRenderer.outlineTorn(fold, tooth, halfH)) - sx, halfH)
					if (crinkle > 0.0f) {
						path.cubicTo(
							s.dir * (overhang + pw * 1.2f) - sx, halfH,
							s.dir * (overhang + pw * 0.6f) - sx, renderer.hw,
							s.dir * overhang - sx, renderer.hw,
						)
					}
					path.lineTo(s.dir * startX - sx, renderer.hw)
					path.close()
					c.drawPath(path, renderer.body)
					// While a strip is still extending, its outline stays as the clip until the
					// restore below. That also cuts the labels, and the lift shading fades with
					// crinkle.
					if (prog < 1f) {
						c.clipPath(path)
						if (crinkle > 0.0f) {
							c.save()
							c.translate(s.dir * tip - sx, 0.0f)
							c.scale(s.dir * pw * 1.8f, 1.0f)
							// Lift opacity follows crinkle, from 0 to 255.
							renderer.lift.alpha = (crinkle * 255f).roundToInt()
							c.drawRect(-1.0f, -pw, 0.1f, pw, renderer.lift)
							c.restore()
						}
					}
					// The strip's phrase repeats along the laid-out part of the tape.
					val padW = renderer.pad
					val phrases = renderer.phrases
					// A negative phrase index or a blank phrase leaves the strip unlabelled.
					if (s.phrase >= 0 && !phrases[s.phrase].isBlank()) {
						// Each label takes its text width plus padding on both sides, followed by
						// a gap of 0.6 × box.
						val labelSpan = padW * 2.0f + renderer.widths[s.phrase]
						val stride = labelSpan + renderer.box * 0.6f
						// For strips drawn in reverse, the lane is negated so it runs in the same
						// local x direction as the text.
						val laneStart = if (s.dir > 0.0f) s.s0 else -min(tip, s.s1)
						val laneEnd = if (s.dir > 0.0f) min(tip, s.s1) else -s.s0
						val rawOffset = travel % stride.toDouble()
						val phraseOffset = (if (rawOffset == 0.0 || sign(rawOffset) == sign(stride.toDouble())) rawOffset else rawOffset + stride).toFloat()
						// Starts at the last grid position at or before laneStart − labelSpan, so
						// a partly visible first label is drawn. With stride 100, offset 30,
						// laneStart 0 and span 80: floor(-1.1) = -2, giving -170, then -70, 30 and
						// so on.
						var x = floor((laneStart - labelSpan - phraseOffset) / stride) * stride + phraseOffset
						while (x < laneEnd) {
							c.drawText(phrases[s.phrase], x + padW - sx, renderer.baseline, renderer.ink)
							x += stride
						}
					}
					c.restore()
				}
				// The tape style draws nothing else.
				return@Canvas
			}
			val lw = size.width
			val lh = size.height
			val t = progress.floatValue
			val animPhase = t * style.speed

			if (patternShader != null) {
				val rs = patternShader.shader
				// The size, time, scale and colour uniforms are refreshed on every frame before
				// the brush fills the layer.
				rs.setFloatUniform("size", lw, lh)
				rs.setFloatUniform("time", animPhase)
				rs.setFloatUniform("scale", style.scale)
				rs.setColorUniform("accent", accent)
				rs.setColorUniform("background", background)
				drawRect(brush = patternShader.brush)
			} else if (!capturedKey && !cutMask) {
				drawPaint.color = background
				c.drawRect(0.0f, 0.0f, lw, lh, drawPaint)
			}

			if (style.style == CensorStyle.Blur) {
				// Accent at 12% opacity: 0.12 × 255 gives alpha 30.
				drawPaint.color = (accent and 0x00FFFFFF) or ((0.12f.coerceIn(0.0f, 1.0f) * 255).toInt() shl 24)
				c.drawRect(0.0f, 0.0f, lw, lh, drawPaint)
			}

			// Phrase index: a seeded start, stepped twice per 0.8 cycle while cycling.
			val period = phraseCount
			// Int arithmetic here wraps on overflow. The mixed value shifted right by 8 leaves 24
			// bits, and dividing by 2^24 gives a fraction below 1 that is scaled by the phrase
			// count. The min guards against rounding up to the count.
			val seeded = glyphSeed * 1664525 + 1013904223
			val inner = ((seeded xor (seeded ushr 16)) * 73244475 ushr 8) / 16777216.0f * period
			val phraseFirst = min(inner.toInt(), period - 1)
			// cycleN counts blocks of 0.8 in t. flip lies between 0.3 and 0.5 within each block,
			// so cycle becomes 2n at the block start and 2n + 1 once the flip time passes.
			val cycleN = floor(t / 0.8f).toInt()
			val cycleSeed = (cycleN + glyphSeed + 19) * 1664525 + 1013904223
			val flip = ((cycleSeed xor (cycleSeed ushr 16)) * 73244475 ushr 8) / 16777216.0f * 0.2f + 0.3f
			val cycle = if (style.cycle) cycleN * 2 + (if (t - cycleN * 0.8f >= flip) 1 else 0) else 0
			// Only dialog styles rotate phrases. Other styles keep their seeded first phrase for
			// as long as the composition lives.
			val phrase = if (style.style.dialog) (phraseFirst + cycle) % period else phraseFirst

			if (dialogChrome != null) {
				val buttonCount = style.buttons.size
				val choiceKey = cycle * 73 + glyphSeed
				// Shows from 1 to min(count, 3) buttons, starting at slot first and wrapping
				// modulo the count, as the pair list shows. An icon value of 0 means no icon, and
				// any other value selects icons[icon − 1]. A control value of 2 draws three
				// title-bar controls, 1 draws one, and 0 draws none.
				val buttonCount2 = if (buttonCount == 0) 0 else (dialogHash(choiceKey + 307) * min(buttonCount, 3)).toInt() + 1
				val first = (dialogHash(choiceKey + 401) * buttonCount).toInt()
				val icon = (dialogHash(choiceKey + 211) * 3.0f).toInt()
				val control = (dialogHash(choiceKey + 101) * 3.0f).toInt()
				val pair = (0 until buttonCount2).map { i -> (first + i) % buttonCount }
				val mac = dialogChrome.mac
				val dpx = dialogChrome.resolution
				val chrome = dialogChrome.paint
				val win = dialogChrome.win
				val config = dialogChrome.config
				val buttonColour = config.colour.argb() ?: 0xFFB48CF0.toInt()
				val pageColour = config.background.argb() ?: 0xFF303030.toInt()
				val configButtons = config.buttons.size
				val winStyle = config.style == CensorStyle.Windows
				val macStyle = config.style == CensorStyle.Macos
				// bw and bh are the layer size in dialog units. The canvas is scaled by the same
				// factor, so every fixed number below is in those units.
				val scale = dialogScale(lw.coerceAtLeast(1.0f), lh.coerceAtLeast(1.0f))
				val bw = lw.coerceAtLeast(1.0f) / scale
				val bh = lh.coerceAtLeast(1.0f) / scale
				val barHeight = if (winStyle) 27.0f else if (macStyle) 28.0f else 40.0f
				val footHeight = if (winStyle) 26.0f else if (macStyle) 27.0f else 34.0f
				// Windows titles are left-aligned and end before the caption buttons.
				val dialogWidth = min(230.0f, bw - 152.0f)
				val titleRect = if (winStyle) {
					Rect(10.0f, 5.0f, 10.0f + min(280.0f, bw - 86.0f), 24.0f)
				} else {
					Rect((bw - dialogWidth) / 2.0f, 0.0f, (bw + dialogWidth) / 2.0f, barHeight)
				}
				// With buttons, the body ends above a footer and a 40-unit margin. Without buttons
				// it ends 16 units above the bottom.
				val bodyBottom = bh - if (configButtons > 0) footHeight + 40.0f else 16.0f
				val bodyCentre = (barHeight + bodyBottom) / 2.0f
				val iconSize = if (icon > 0) 52.0f else 0.0f
				val bodyWidth = min(238.0f, bw - 48.0f - iconSize)
				val bodyHeight = min(91.0f, bodyBottom - barHeight - 24.0f)
				val collectiveLeft = (bw - bodyWidth - iconSize) / 2.0f
				// The icon column (52 units) and the body are centred together as one group.
				val bodyRect = Rect(collectiveLeft + iconSize, bodyCentre - bodyHeight / 2.0f, collectiveLeft + iconSize + bodyWidth, bodyCentre + bodyHeight / 2.0f)
				val shownCount = pair.size
				// Windows and Macos use right-aligned 88-unit buttons. Gnome splits the width
				// evenly; bw 400 with two buttons gives (400 − 40 − 8) / 2 = 176 each.
				val width = if (winStyle || macStyle) 88.0f else (bw - 40.0f - 8.0f * (shownCount - 1)) / shownCount.coerceAtLeast(1)
				val left = if (winStyle || macStyle) bw - 20.0f - shownCount * width - 8.0f * (shownCount - 1) else 20.0f
				val buttonRects = (0 until shownCount).map { i ->
					val origin = left + i * (width + 8.0f)
					Rect(origin, bh - 20.0f - footHeight, origin + width, bh - 20.0f)
				}
				val iconCentre = if (icon > 0) Offset(collectiveLeft + 18.0f, bodyCentre) else null
				c.save()
				c.scale(scale, scale)
				if (win) {
					dialogChrome.drawBevel(c, 0.0f, 0.0f, bw, bh)
					dialogChrome.drawBox(c, 3.0f, 3.0f, bw - 6.0f, bh - 6.0f, pageColour, 0.0f)
					// The title gradient is cached on the chrome and rebuilt only when the scaled
					// width changes.
					if (bw != dialogChrome.titleGradientWidth) {
						dialogChrome.titleGradient = LinearGradient(0.0f, 0.0f, bw, 0.0f, 0xFF0A246A.toInt(), 0xFFA6CAF0.toInt(), Shader.TileMode.CLAMP)
						dialogChrome.titleGradientWidth = bw
					}
					chrome.shader = dialogChrome.titleGradient
					c.drawRect(4.0f, 4.0f, bw - 4.0f, 27.0f, chrome)
					chrome.shader = null
				} else {
					val corner = if (mac) 10.0f else 12.0f
					dialogChrome.drawBox(c, 0.0f, 0.0f, bw, bh, if (mac) 0xFF999999.toInt() else 0xFF171717.toInt(), corner)
					dialogChrome.drawBox(c, 1.0f, 1.0f, bw - 2.0f, bh - 2.0f, pageColour, corner - 1.0f)
					// The clip limits the header gradient to the bar, so the rounded rect draws
					// rounded top corners only.
					c.save(); c.clipRect(1.0f, 1.0f, bw - 1.0f, barHeight)
					chrome.shader = dialogChrome.headGradient
					c.drawRoundRect(1.0f, 1.0f, bw - 1.0f, bh - 1.0f, corner - 1.0f, corner - 1.0f, chrome)
					chrome.shader = null
					c.restore()
					dialogChrome.drawRule(c, 1.0f, barHeight, bw - 1.0f, barHeight, if (mac) 0xFFBBBBBB.toInt() else 0xFF222222.toInt(), 1.0f)
				}
				val title = dialogChrome.titles[phrase % dialogChrome.titles.size]
				c.save()
				c.clipRect(titleRect.left, 0.0f, titleRect.right, barHeight)
				// Label sizes are divided by dpx to convert them into dialog units before
				// centring.
				val titleX = if (win) titleRect.left else titleRect.center.x - title.width / dpx / 2.0f
				dialogChrome.drawLabel(c, title, titleX, titleRect.center.y - title.height / dpx / 2.0f)
				c.restore()
				if (control > 0) {
					// Macos draws coloured circles from the left. The others step leftwards from
					// the right edge.
					for (i in 0 until if (control == 2) 3 else 1) {
						if (mac) {
							chrome.color = listOf(0xFFFF5F57.toInt(), 0xFFFEBC2E.toInt(), 0xFF28C840.toInt())[i]
							c.drawCircle(16.0f + i * 19, 14.0f, 6.0f, chrome)
						} else {
							val cx = bw - (if (win) 16.0f else 23.0f) - i * (if (win) 19 else 28)
							val cy = if (win) 15.0f else 20.0f
							if (win) {
								dialogChrome.drawBevel(c, cx - 8.5f, cy - 8, 17.0f, 16.0f)
							} else {
								chrome.color = 0xFF505050.toInt()
								c.drawCircle(cx, cy, 11.0f, chrome)
							}
							val colour = if (win) 0xFF111111.toInt() else 0xFFFFFFFF.toInt()
							// Control 0 is a cross, 1 an outlined square, and 2 a short bar.
							when (i) {
								0 -> {
									dialogChrome.drawRule(c, cx - 4.0f, cy - 4.0f, cx + 4.0f, cy + 4.0f, colour, 1.5f)
									dialogChrome.drawRule(c, cx + 4.0f, cy - 4.0f, cx - 4.0f, cy + 4.0f, colour, 1.5f)
								}
								1 -> { chrome.color = colour; chrome.strokeWidth = 1.5f; chrome.style = Paint.Style.STROKE; c.drawRect(cx - 4.0f, cy - 4.0f, cx + 4.0f, cy + 4.0f, chrome); chrome.style = Paint.Style.FILL }
								else -> dialogChrome.drawRule(c, cx - 4.0f, cy + 3.0f, cx + 4.0f, cy + 3.0f, colour, 2.0f)
							}
						}
					}
				}
				if (iconCentre != null) {
					// Bitmap filtering is turned off for the Windows style and on for the others.
					chrome.isFilterBitmap = !win
					c.drawBitmap(dialogChrome.icons[icon - 1], null, RectF(iconCentre.x - 18.0f, iconCentre.y - 18.0f, iconCentre.x + 18.0f, iconCentre.y + 18.0f), chrome)
				}
				val viewportWidth = bodyRect.size.width
				val viewportHeight = bodyRect.size.height
				if (viewportWidth > 1.0f && viewportHeight > 1.0f) {
					// Cached messages depend on the body rect, so all of them are dropped whenever
					// it changes.
					if (bodyRect != dialogChrome.messageKey) {
						dialogChrome.messages.clear()
						dialogChrome.messageKey = bodyRect
					}
					val message = dialogChrome.messages.getOrPut(phrase) {
						val messageScale = min(viewportWidth / 384.0f, viewportHeight / 128.0f)
						// Pre-wrap the message at 24 code points per line.
						val lines = ArrayList<String>()
						val line = StringBuilder()
						for (word in (config.phrases.getOrNull(phrase).orEmpty()).split(Regex("\\s+")).filter(String::isNotEmpty)) {
							// Breaks a line before a word that would push it past 24 code points.
							// A single longer word still gets its own line.
							if (line.isNotEmpty() && line.codePointCount(0, line.length) + word.codePointCount(0, word.length) > 24) {
								lines.add(line.toString())
								line.setLength(0)
							}
							if (line.isNotEmpty()) line.append(' ')
							line.append(word)
						}
						if (line.isNotEmpty()) lines.add(line.toString())
						// The font is 25 × size × messageScale. A 238 × 91 body gives min(0.62,
						// 0.71) = 0.62.
						dialogChrome.text(lines.joinToString("\n"), viewportWidth, viewportHeight, config.textColour.argb() ?: Color.WHITE, config.size * 25.0f * messageScale, typeface = labelledTypeface(config.font), shadow = config.shadow)
					}
					dialogChrome.drawLabel(c, message, bodyRect.left + (viewportWidth - message.width / dpx) / 2.0f, bodyRect.center.y - message.height / dpx / 2.0f)
				}
				buttonRects.forEachIndexed { i, rect ->
					val slot = pair[i]; val primary = i == pair.size - 1
					if (win) {
						dialogChrome.drawBevel(c, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top)
					} else {
						dialogChrome.drawBox(c, rect.left, rect.top, rect.right - rect.left, rect.bottom - rect.top, if (primary) buttonColour else if (mac) 0xFFBDBDBD.toInt() else 0xFF222222.toInt(), 6.0f)
						dialogChrome.drawBox(c, rect.left + 1.0f, rect.top + 1.0f, rect.right - rect.left - 2.0f, rect.bottom - rect.top - 2.0f, if (primary) buttonColour else if (mac) 0xFFF8F8F8.toInt() else 0xFF454545.toInt(), 5.0f)
					}
					if (win && primary) {
						chrome.color = Color.BLACK; chrome.style = Paint.Style.STROKE; chrome.strokeWidth = 1.0f; c.drawRect(rect.left - 1.0f, rect.top - 1.0f, rect.right + 1.0f, rect.bottom + 1.0f, chrome); chrome.style = Paint.Style.FILL
					}
					// Captions are indexed by button slot, not by the position on screen.
					val layout = dialogChrome.captions[slot]
					dialogChrome.drawLabel(c, layout, rect.center.x - layout.width / dpx / 2.0f, rect.center.y - layout.height / dpx / 2.0f)
				}
				c.restore()
			}

			if (!style.style.dialog) {
				// The glow is capped at half the shorter side. Each inset 1 px ring fades
				// quadratically: a glow of 1 with width 10 gives alpha 0.25 × 255 = 63 at ring 5.
				val glowWidth = min(style.glowWidth, min(lw, lh) / 2.0f)
				val till = glowWidth.toInt()
				for (i in 0 until till) {
					val a = style.glow * (1.0f - i.toFloat() / max(glowWidth, 1.0f)).pow(2)
					drawPaint.color = (accent and 0x00FFFFFF) or ((a.coerceIn(0.0f, 1.0f) * 255).toInt() shl 24)
					drawPaint.style = Paint.Style.STROKE
					drawPaint.strokeWidth = 1.0f
					val o = i.toFloat()
					c.drawRect(o, o, lw - o, lh - o, drawPaint)
				}
				val border = style.border
				drawPaint.color = accent
				drawPaint.style = Paint.Style.STROKE
				drawPaint.strokeWidth = border
				// The stroke is inset by half its width, so the whole border stays inside the
				// layer.
				if (border > 0f) {
					val half = border / 2.0f
					c.drawRect(half, half, lw - half, lh - half, drawPaint)
				}
				drawPaint.style = Paint.Style.FILL
			}
			// Null for tape and dialog styles, whose layout list is empty.
			val tile = phraseLayouts.getOrNull(phrase)
			if (tile != null) {
				c.save()
				c.translate((lw - tile.width) / 2.0f, (lh - tile.height) / 2.0f)
				tile.draw(c)
				c.restore()
			}
		}
	}
}
