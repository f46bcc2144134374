package com.ixlaren.drop.market

/** A labeled profile link (icon key + label + url). */
data class ProfileLink(val icon: String, val label: String, val url: String)
