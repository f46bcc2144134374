/*
 * Holds an asset's name and size, with no URL, unlike DownloadAsset.
 */
package com.ixlaren.drop.market

data class ListingAsset(val name: String, val size: Long)
