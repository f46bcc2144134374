package com.ixlaren.drop.ui.market

/**
 * A file shared with a listing: [name] is its path, [size] its byte length,
 * and [inline] / [missing] are its flags.
 */
internal data class SharedFile(
    val name: String,
    val size: Long,
    val inline: Boolean = false,
    val missing: Boolean = false,
)
