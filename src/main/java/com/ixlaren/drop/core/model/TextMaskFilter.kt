package com.ixlaren.drop.core.model

sealed interface TextMaskFilter : FilterSpec {
    /**
     * Filter amount; this interface itself places no range on it.
     */
    val amount: Float
}
