package com.ixlaren.drop.market

/** One selectable item in the share-categories picker. */
data class SharePickItem(@JvmField val id: String, @JvmField val label: String)
