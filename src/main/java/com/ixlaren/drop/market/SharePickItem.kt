package com.ixlaren.drop.market

/** One selectable item in the share-categories picker. */
data class SharePickItem(val id: String, val label: String)
