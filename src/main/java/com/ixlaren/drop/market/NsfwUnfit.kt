package com.ixlaren.drop.market

/**
 * One site that doesn't fit the chosen model: [site] names where it lands in the
 * profile, [cls] is the class that fails.
 */
data class NsfwUnfit(val site: FitSite, val cls: String)
