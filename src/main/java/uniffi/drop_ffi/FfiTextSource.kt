package uniffi.drop_ffi

/**
 * Recognized text of an instance with its selection, word rectangles and
 * character rectangles.
 */
data class FfiTextSource(
    var `instance`: ULong,
    var `text`: kotlin.String,
    var `selection`: FfiRect,
    var `words`: List<FfiTextWord>,
    /** Character rectangles, without their characters. */
    var `glyphs`: List<FfiRect>,
) {
    /**
     * Fields are var: reassigning one changes hashCode, breaking use as a map key.
     */
    companion object
}
