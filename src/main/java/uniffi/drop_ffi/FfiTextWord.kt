package uniffi.drop_ffi

/**
 * One recognized word: its text and its region.
 */
data class FfiTextWord(
    var `text`: kotlin.String,
    var `region`: FfiRect,
) {
    /**
     * Two words with the same text and region compare equal.
     */
    companion object
}
