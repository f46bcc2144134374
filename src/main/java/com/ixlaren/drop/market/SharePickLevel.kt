package com.ixlaren.drop.market

// A level that can be picked as a share target.
data class SharePickLevel(val id: String, val name: String, @JvmField val rules: ArrayList<Any?>)
