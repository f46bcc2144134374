/*
 * Holds one downloadable asset's name, size and URL as immutable values.
 */
package com.ixlaren.drop.market

data class DownloadAsset(
    val name: String,
    val size: Long,
    val url: String,
)
