package com.ixlaren.drop.capture.ocr

/**
 * OCR plan: either a list of bands, or the full frame.
 */
sealed interface OcrPlan {

    /**
     * Equality and hash follow the list contents, so changing the list changes both.
     * The list is kept as passed, not copied.
     */
    data class Bands(val bands: List<OcrBand>) : OcrPlan

    /**
     * Equality is by type, so any Full equals INSTANCE.
     */
    data object Full : OcrPlan
}
