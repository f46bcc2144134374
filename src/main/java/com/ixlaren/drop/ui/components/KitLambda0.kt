package com.ixlaren.drop.ui.components

import com.ixlaren.drop.core.model.HexColor

/** Click handler that hands [text] to [onResult]; class id 0 wraps it in a [HexColor] first. */
class KitLambda0(
    private val classId: Int,
    private val text: String,
    private val onResult: (Any?) -> Unit,
) : (() -> Unit) {
    /**
     * Any class id other than 0 passes the text to onResult unchanged, with no HexColor wrapping.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                onResult(HexColor(text))
            }

            else -> {
                onResult(text)
            }
        }
    }
}
