package com.ixlaren.drop.core.model

/** How a decoration fills the text; the shader reads the ordinal as its `pattern`. */
enum class FillPattern {
    Gradient,
    Spiral,
    Glitter,
}
