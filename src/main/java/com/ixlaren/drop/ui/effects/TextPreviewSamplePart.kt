package com.ixlaren.drop.ui.effects

/** Reads one part of a [TextPreviewSample]: 0 = region, 1 = frame, anything else = source. */
internal class TextPreviewSamplePart(
    private val sample: TextPreviewSample,
    private val part: Int,
) : () -> Any? {
    /**
     * Any part other than 0 or 1, including negative values, reads the source.
     */
    override fun invoke(): Any? = when (part) {
        0 -> sample.region
        1 -> sample.frame
        else -> sample.source
    }
}
