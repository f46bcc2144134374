/*
 * Groups `url`, `now` and `pairing` into one value type.
 */
package com.ixlaren.drop.online

data class ItchStart(val url: String, val now: Long, val pairing: String)
