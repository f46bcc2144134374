/*
 * Turns text-detection and recognition model outputs into positioned text. detBoxes flood-fills a
 * probability map into padded connected boxes in reading order. ctcLine greedily decodes one
 * line's score matrix into words. Each word gets per-character rects placed inside that line's
 * box.
 */
package com.ixlaren.drop.capture.ocr

import com.ixlaren.drop.core.model.DropRect

/**
 * Boxes fall into 16-pixel bands of y0 and are ordered by x0 within a band, so y0 values 15 and 17
 * land in different bands even when nearly level.
 */
val LINE_ORDER: Comparator<IBox> = compareBy({ it.y0 / 16 }, { it.x0 })

/**
 * Жадібний CTC-декодинг одного рядка з виходу рекогніції: слова з боксами
 * для кожного символу. [splits] вирішує, чи розрізати слово між двома
 * сусідніми центрами символів. Null — якщо рядок порожній або впевненість < 0.5.
 */
fun ctcLine(scores: FloatArray, offset: Int, seqLen: Int, classes: Int,
            cols: Int, dict: List<Char>, box: IBox, splits: (Float, Float) -> Boolean): OcrLine? {
    val b0 = box
    val sb = StringBuilder()
    val cxs = ArrayList<Int>()
    var conf = 0.0
    var prev = 0
    // Each time step takes its argmax class, and class 0 is the blank. A repeat of the previous
    // class is dropped, so 3,3,0,3 emits the character twice.
    for (t in 0 until minOf(cols, seqLen)) {
        var best = 0
        var bestV = scores[offset + t * classes]
        for (v in 1 until classes) {
            val s = scores[offset + t * classes + v]
            if (s > bestV) { bestV = s; best = v }
        }
        if (best != 0 && best != prev) {
            // The dictionary index is shifted by one because 0 is the blank. An index outside the
            // dictionary becomes a space, which later ends a word.
            sb.append(dict.getOrElse(best - 1) { ' ' })
            cxs.add(t)
            conf += bestV
        }
        prev = best
    }
    // conf sums the winning scores of emitted characters, so their mean must reach 0.5.
    if (sb.isEmpty() || conf / sb.length < 0.5) return null
    // Converts one time step to box pixels, e.g. width 320 over 80 columns gives 4 pixels per
    // step.
    val sx = b0.w.toFloat() / cols
    val x0 = b0.x0.toFloat(); val x1 = b0.x1.toFloat()
    // t indexes emitted characters, not time steps.
    fun cx(t: Int) = (x0 + (cxs[t] + 0.5f) * sx).coerceIn(x0, x1)
    val words = ArrayList<OcrWord>()
    val text = StringBuilder()
    var w = 0
    while (w < sb.length) {
        if (sb[w] == ' ') { w++; continue }
        var e = w + 1
        while (e < sb.length && sb[e] != ' ' && !splits(cx(e - 1), cx(e))) e++
        val wordL = (x0 + (cxs[w] - 1) * sx).coerceIn(x0, x1)
        val wordR = (x0 + (cxs[e - 1] + 2) * sx).coerceIn(x0, x1)
        val chars = (w until e).map { k ->
            val l = if (k == w) wordL else (cx(k) + cx(k - 1)) / 2
            val r = if (k == e - 1) wordR else (cx(k + 1) + cx(k)) / 2
            DropRect(l, b0.y0.toFloat(), r - l, b0.h.toFloat())
        }
        words.add(OcrWord(sb.substring(w, e),
            DropRect(wordL, b0.y0.toFloat(), wordR - wordL, b0.h.toFloat()), chars))
        if (text.isNotEmpty()) text.append(' ')
        text.append(sb, w, e)
        w = e
    }
    // Reached when every emitted character was a space.
    if (words.isEmpty()) return null
    return OcrLine(text.toString(),
        DropRect(x0, b0.y0.toFloat(), b0.w.toFloat(), b0.h.toFloat()), words)
}

/**
 * Зв'язні бокси текстових плям з det-мапи (4-зв'язність, поріг 0.3),
 * розширені пропорційно розміру плями й відсортовані за [LINE_ORDER].
 */
fun detBoxes(map: FloatArray, w: Int, h: Int, stride: Int): ArrayList<IBox> {
    // Holds a label for each pixel, and a pixel is marked when pushed. Because of that, each pixel
    // enters the stack at most once, and w*h slots suffice.
    val seen = IntArray(w * h)
    val stack = IntArray(w * h)
    val out = ArrayList<IBox>()
    var lbl = 0
    for (start0 in 0 until w * h) {
        val y0 = start0 / w; val x0 = start0 - y0 * w
        // map rows are stride apart, which may exceed w.
        if (seen[start0] != 0 || map[y0 * stride + x0] <= 0.3f) continue
        lbl++; var area = 0; var sum = 0.0
        var minX = x0; var maxX = x0; var minY = y0; var maxY = y0
        stack[0] = start0; var top = 1; seen[start0] = lbl
        while (top > 0) {
            val s = stack[--top]; val y = s / w; val x = s - y * w
            val v = map[y * stride + x]; sum += v; area++
            if (x < minX) minX = x; if (x > maxX) maxX = x
            if (y < minY) minY = y; if (y > maxY) maxY = y
            if (x > 0 && seen[s - 1] == 0 && map[y * stride + x - 1] > 0.3f) { seen[s - 1] = lbl; stack[top++] = s - 1 }
            if (x < w - 1 && seen[s + 1] == 0 && map[y * stride + x + 1] > 0.3f) { seen[s + 1] = lbl; stack[top++] = s + 1 }
            if (y > 0 && seen[s - w] == 0 && map[(y - 1) * stride + x] > 0.3f) { seen[s - w] = lbl; stack[top++] = s - w }
            if (y < h - 1 && seen[s + w] == 0 && map[(y + 1) * stride + x] > 0.3f) { seen[s + w] = lbl; stack[top++] = s + w }
        }
        // Drops blobs under 8 pixels or with a mean score below 0.5.
        if (area < 8 || sum / area < 0.5) continue
        // Padding is area times 1.6 divided by the bounding rect's perimeter, so 20x4 gives
        // 80*1.6/48 = 2.67, truncated to 2.
        val pb = ((maxX - minX + 1).toFloat() * (maxY - minY + 1) * 1.6f / ((maxX - minX + maxY - minY + 2) * 2f)).toInt()
        // x1 and y1 are exclusive and clamped to the map size.
        out.add(IBox(maxOf(0, minX - pb), maxOf(0, minY - pb),
            minOf(w, maxX + pb + 1), minOf(h, maxY + pb + 1)))
    }
    out.sortWith(LINE_ORDER)
    return out
}
