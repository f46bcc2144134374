/*
 * Names how the publish flow opens: a new listing, or an edit or update of one by id.
 */
package com.ixlaren.drop.ui.market

sealed interface PublishEntry {
    data class New(val profileId: String? = null, val sequence: String? = null) : PublishEntry
    data class Edit(val listingId: String) : PublishEntry
    data class Update(val listingId: String) : PublishEntry
}
