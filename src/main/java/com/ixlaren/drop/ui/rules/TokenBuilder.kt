/*
 * Builds one ordered, mixed list of tokens. Each path method appends exactly one Compose PathNode,
 * using absolute or relative coordinates as its name shows. The words and glue methods append or
 * edit ReadToken.Word entries. Callers read tokens directly, in the order the calls were made.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.ui.graphics.vector.PathNode

// Collects either vector path nodes (kind 1) or read tokens (any other kind).
class TokenBuilder(kind: Int) {
    /**
     * The kind argument only sets the starting capacity, and either family of methods may still
     * add to the list.
     */
    val tokens: ArrayList<Any> = when (kind) {
        1 -> ArrayList(32)
        else -> ArrayList()
    }

    fun arcToRelative(a: Float, b: Float, dx1: Float, dy1: Float, isPositiveArc: Boolean) {
        // The rotation is always zero and the large-arc flag always false, so a and b serve only
        // as the two radii.
        tokens.add(PathNode.RelativeArcTo(a, b, 0.0f, false, isPositiveArc, dx1, dy1))
    }

    fun close() {
        tokens.add(PathNode.Close)
    }

    fun curveTo(x1: Float, y1: Float, x2: Float, y2: Float, x3: Float, y3: Float) {
        tokens.add(PathNode.CurveTo(x1, y1, x2, y2, x3, y3))
    }

    fun curveToRelative(dx1: Float, dy1: Float, dx2: Float, dy2: Float, dx3: Float, dy3: Float) {
        tokens.add(PathNode.RelativeCurveTo(dx1, dy1, dx2, dy2, dx3, dy3))
    }

    // Appends a comma to the last word, or adds a lone comma word.
    fun glue() {
        // The list must be empty or end in a ReadToken, because a trailing PathNode makes this
        // cast throw ClassCastException. An empty list yields null.
        val token = tokens.lastOrNull() as ReadToken?
        if (token is ReadToken.Word) {
            // Words are replaced rather than edited, so a last word "a" becomes a new Word "a,".
            tokens[tokens.lastIndex] = ReadToken.Word(token.text + ",")
            return
        }
        tokens.add(ReadToken.Word(","))
    }

    fun horizontalLineTo(x: Float) {
        tokens.add(PathNode.HorizontalTo(x))
    }

    fun horizontalLineToRelative(dx: Float) {
        tokens.add(PathNode.RelativeHorizontalTo(dx))
    }

    fun lineTo(x: Float, y: Float) {
        tokens.add(PathNode.LineTo(x, y))
    }

    fun lineToRelative(dx: Float, dy: Float) {
        tokens.add(PathNode.RelativeLineTo(dx, dy))
    }

    fun moveTo(x: Float, y: Float) {
        tokens.add(PathNode.MoveTo(x, y))
    }

    fun reflectiveCurveTo(x1: Float, y1: Float, x2: Float, y2: Float) {
        tokens.add(PathNode.ReflectiveCurveTo(x1, y1, x2, y2))
    }

    fun reflectiveCurveToRelative(dx1: Float, dy1: Float, dx2: Float, dy2: Float) {
        tokens.add(PathNode.RelativeReflectiveCurveTo(dx1, dy1, dx2, dy2))
    }

    fun verticalLineTo(y: Float) {
        tokens.add(PathNode.VerticalTo(y))
    }

    fun verticalLineToRelative(dy: Float) {
        tokens.add(PathNode.RelativeVerticalTo(dy))
    }

    // Adds one word token per space-separated, non-empty part of the text.
    fun words(text: String) {
        // For example, "  to  be " is trimmed to "to  be", which splits into "to", "" and "be".
        // The empty part is then filtered out. Only spaces separate words, so tabs stay inside
        // them.
        val parts = text.trim().split(' ').filter { it.isNotEmpty() }
        for (word in parts) {
            tokens.add(ReadToken.Word(word))
        }
    }
}
