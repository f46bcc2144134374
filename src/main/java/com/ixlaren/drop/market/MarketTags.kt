package com.ixlaren.drop.market

// Equals 31 * tags hash + fx hash, covering the same two fields that equals compares.
data class MarketTags(val tags: List<TagCount>, val fx: List<TagCount>)
