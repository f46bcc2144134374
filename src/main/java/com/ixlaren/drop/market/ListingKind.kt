package com.ixlaren.drop.market

/** What a listing shares: a whole profile, or a sequence (effect sets with their mirror rules). */
enum class ListingKind { Profile, Sequence }
