package com.ixlaren.drop.online.control

/**
 * A line of text to surface, stamped with the time it was raised.
 */
class ControlNotice(atMs: Long, text: String) {
    val text: String = text
    val atMs: Long = atMs

    /**
     * Equal only when both text and time match; hashCode uses the same two fields.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ControlNotice) return false
        if (text != other.text) return false
        return atMs == other.atMs
    }

    override fun hashCode(): Int = atMs.hashCode() + text.hashCode() * 31

    override fun toString(): String = "ControlNotice(text=$text, atMs=$atMs)"
}
