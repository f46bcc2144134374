/*
 * Draws a full-screen block screen showing a wrapped message above an unblock button, and lays an
 * invisible touch target over that button. ScreenShutdownLayer records the canvas size. For each
 * spec, size, density and label it lays out one ShutdownCard: the text shrinks in 10% steps until
 * the message, gap and button fit in 80% of the height, and lines that still overflow are cut off.
 * The Canvas draws the card through drawShutdownCard, and ShutdownButtonTarget uses the same
 * card.button rectangle, so the drawn button and the touch area match. No card exists until a
 * nonzero size arrives, so the first frame draws nothing.
 */
package com.ixlaren.drop.effects

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.EffectSpec
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Splits paragraphs on any run of whitespace; leading whitespace yields an empty piece, which the
 * caller filters out.
 */
val WHITESPACE = Regex("\\s+")

@Composable
fun ScreenShutdownLayer(
  spec: EffectSpec.ScreenShutdown
) {
  val seconds = spec.unblockSeconds
  val density = LocalDensity.current.density
  // Rebuilt only when seconds changes; "second" is used only for exactly 1, so 0 reads "0
  // seconds".
  val button = remember(seconds) { "Unblock for $seconds ${if (seconds == 1) "second" else "seconds"}" }
  // These remembered paints are reused and their textSize is mutated, so every measure or draw
  // sets textSize right before it.
  val textPaint = remember {
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFFF5F5F5.toInt()
      typeface = Typeface.create(Typeface.SANS_SERIF, 600, false)
    }
  }
  val buttonTextPaint = remember {
    TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
      color = 0xFF111111.toInt()
      typeface = Typeface.SANS_SERIF
      textAlign = Paint.Align.CENTER
    }
  }
  val buttonPaint = remember { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFFEEEEEE.toInt() } }
  // Starts at zero; onSizeChanged updates it, which changes the card key and reruns the layout.
  var canvasSize by remember { mutableStateOf(IntSize.Zero) }
  val card = remember(spec, canvasSize, density, button) {
    if (canvasSize.width > 0 && canvasSize.height > 0) {
      val width = canvasSize.width.toFloat()
      val height = canvasSize.height.toFloat()
      val message = spec.message
      // Scales from a 1280x720 reference but never below density; e.g. a 1080x2400 canvas at
      // density 2.75 gives min(0.84, 3.33)=0.84, so scale becomes 2.75.
      val scale = max(density, min(width / 1280f, height / 720f))
      val left = 0.1f * width
      val maxWidth = 0.77f * width
      val gap = scale * 28f
      // The first size is capped by the gap; in the example min(70.2, 77)=70.2 px.
      var textSize = min(width * 0.065f, gap)
      val buttonHeight = 48f * scale
      var lines: List<String> = emptyList()
      var available = 0f
      // Shrink the text until the wrapped message and the button fit, but not below 12 scaled pixels
      while (true) {
        val wrapped = ArrayList<String>()
        // A trailing '\r' is removed so CRLF text wraps like LF, and a final newline adds no empty
        // paragraph.
        var paragraphs = message.split('\n').map { it.removeSuffix("\r") }
        if (message.endsWith('\n')) paragraphs = paragraphs.dropLast(1)
        // An empty message gives no lines, but a blank paragraph inside a message still adds one
        // empty line.
        if (message.isNotEmpty()) {
          for (paragraph in paragraphs) {
            val line = StringBuilder()
            for (word in WHITESPACE.split(paragraph).filter { it.isNotEmpty() }) {
              val candidate = if (line.isEmpty()) word else "$line $word"
              textPaint.textSize = textSize
              // A word that would overflow starts a new line, unless the line is empty, so a long
              // word never leaves an empty line behind.
              if (textPaint.measureText(candidate) > maxWidth && line.isNotEmpty()) {
                wrapped.add(line.toString())
                line.setLength(0)
              }
              // Words wider than a line are broken between code points
              var index = 0
              // Appending whole code points keeps surrogate pairs together, and each overflow
              // flushes the line before the new character.
              while (index < word.length) {
                val codePoint = word.codePointAt(index)
                val character = String(Character.toChars(codePoint))
                index += Character.charCount(codePoint)
                val extended = "$line$character"
                textPaint.textSize = textSize
                if (textPaint.measureText(extended) > maxWidth && line.isNotEmpty()) {
                  wrapped.add(line.toString())
                  line.setLength(0)
                }
                line.append(character)
              }
              line.append(' ')
            }
            wrapped.add(line.toString().trimEnd())
          }
        }
        lines = wrapped
        // Each line takes 1.22 times the text size, plus the gap and the button height.
        val needed = wrapped.size * textSize * 1.22f + gap + buttonHeight
        available = 0.8f * height
        // Stops on a fit or once the size reaches 12 times scale; e.g. 70.2 → 63.2 → 56.9 px.
        if (needed <= available || textSize <= 12f * scale) break
        textSize *= 0.9f
      }
      val lineHeight = textSize * 1.22f
      // Counts the lines that fit at the final size; at least one is kept even if the button alone
      // overflows.
      var maxLines = floor((available - gap - buttonHeight) / lineHeight).toInt()
      if (maxLines < 1) maxLines = 1
      if (lines.size > maxLines) {
        // Cut the last visible line by three code points and mark the truncation
        val last = lines[maxLines - 1]
        // A last line shorter than three code points keeps nothing and becomes just "...";
        // offsetByCodePoints avoids cutting a surrogate pair.
        val keep = max(last.codePointCount(0, last.length) - 3, 0)
        lines = lines.take(maxLines - 1) + (last.substring(0, last.offsetByCodePoints(0, keep)) + "...")
      }
      // Centres the block vertically but never starts it above 5% of the height.
      val top = max((height - (lines.size * lineHeight + gap + buttonHeight)) / 2f, 0.05f * height)
      val buttonTop = lines.size * lineHeight + top + gap
      val buttonTextSize = scale * 16f
      buttonTextPaint.textSize = buttonTextSize
      // Padding plus 1.12 times the label width, capped at the message width; the button shares
      // the text's left edge.
      val buttonWidth = min(44f * scale + buttonTextPaint.measureText(button) * 1.12f, maxWidth)
      ShutdownCard(
        lines,
        textSize,
        lineHeight,
        left,
        top,
        Rect(left, buttonTop, buttonWidth + left, buttonTop + buttonHeight),
        buttonTextSize,
        scale * 6f
      )
    } else {
      null
    }
  }
  // When this is null the button is drawn but gets no touch target.
  val buttonAction = LocalShutdownPress.current
  Canvas(
    Modifier
      .fillMaxSize()
      .onSizeChanged { canvasSize = it },
    onDraw = {
      card?.let {
        drawContext.canvas.nativeCanvas.apply {
          // Both fills cover the whole canvas before the card is drawn over them.
          drawPaint(Paint().apply { color = 0xFF080B0D.toInt() })
          drawRect(0f, 0f, size.width, size.height, Paint().apply { color = 0x12FFFFFF })
          drawShutdownCard(it, textPaint, buttonPaint, buttonTextPaint, button)
        }
      }
    }
  )
  // Placed after the Canvas so the target sits above the drawing.
  if (buttonAction != null && card != null) ShutdownButtonTarget(card.button, button, buttonAction)
}

/**
 * Matches the button horizontally but raises its height to at least 48dp, kept centred on the
 * button, so a short button still gets a 48dp touch area; the click label and contentDescription
 * both use label.
 */
@Composable
fun ShutdownButtonTarget(rect: Rect, label: String, onPress: () -> Unit) {
  val density = LocalDensity.current
  val minSize = with(density) { 48.dp.toPx() }
  val height = max(rect.bottom - rect.top, minSize)
  val top = rect.center.y - height / 2f
  Box(
    Modifier
      .offset { IntOffset(rect.left.roundToInt(), top.roundToInt()) }
      .size(
        with(density) { (rect.right - rect.left).toDp() },
        with(density) { height.toDp() }
      )
      .clickable(onClickLabel = label, role = Role.Button, onClick = onPress)
      .semantics { contentDescription = label }
  )
}

/** The laid-out shutdown card: message lines from ([left], [top]) and the unblock [button]. */
class ShutdownCard(
  val lines: List<String>,
  val textSize: Float,
  val lineHeight: Float,
  val left: Float,
  val top: Float,
  val button: Rect,
  val buttonTextSize: Float,
  val corner: Float,
)

/** Draws [card]: each line at its baseline, then the rounded button with its centred [label]. */
fun android.graphics.Canvas.drawShutdownCard(card: ShutdownCard, text: TextPaint, button: Paint, buttonText: TextPaint, label: String) {
  text.textSize = card.textSize
  /**
   * Each baseline is top plus i line heights plus one text size, so the first line's glyphs start
   * near top.
   */
  card.lines.forEachIndexed { i, line ->
    drawText(line, card.left, card.top + i * card.lineHeight + card.textSize, text)
  }
  val b = card.button
  drawRoundRect(b.left, b.top, b.right, b.bottom, card.corner, card.corner, button)
  buttonText.textSize = card.buttonTextSize
  /**
   * Subtracting half of ascent plus descent centres the glyphs vertically at the button's centre;
   * the paint's CENTER alignment handles the horizontal centring.
   */
  drawText(label, b.center.x, b.center.y - (buttonText.ascent() + buttonText.descent()) / 2f, buttonText)
}
