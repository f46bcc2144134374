package com.ixlaren.drop.ffi

import com.ixlaren.drop.core.engine.MatchedText

/**
 * Whether [current] draws like this published text: the same text with the same glyphs, all moved
 * together with the selection, so only the effect's region needs to follow it.
 */
fun MatchedText.drawsLike(current: MatchedText): Boolean {
    if (text != current.text || glyphs.size != current.glyphs.size) return false
    val dx = current.selection.x - selection.x
    val dy = current.selection.y - selection.y
    return TextSourceUpdatesKt.`drawsLike$same`(dx, dy, selection, current.selection) &&
        glyphs.indices.all { TextSourceUpdatesKt.`drawsLike$same`(dx, dy, glyphs[it], current.glyphs[it]) }
}
