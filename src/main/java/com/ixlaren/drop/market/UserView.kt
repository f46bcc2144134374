package com.ixlaren.drop.market

// Equals 31 * profile hash + listings hash. Both must be non-null, as equals also
// dereferences them.
data class UserView(val profile: PublicProfile, val listings: List<MarketListing>)
