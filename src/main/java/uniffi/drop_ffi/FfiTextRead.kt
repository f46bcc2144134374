package uniffi.drop_ffi

/**
 * A frame's recognized text with its screen region, word rectangles and
 * character rectangles.
 */
data class FfiTextRead(
    var `track`: ULong,
    var `text`: kotlin.String,
    /** Where on screen this text was read. */
    var `region`: FfiRect,
    /** Word rectangles with their text. */
    var `words`: List<FfiTextWord>,
    /** Character rectangles. */
    var `glyphs`: List<FfiRect>,
) {
    /**
     * Empty, but lets other code declare extensions on FfiTextRead.Companion.
     */
    companion object
}
