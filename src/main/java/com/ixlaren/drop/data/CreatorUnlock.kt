/*
 * Pairs a creator id with a creator string; instances compare by field values.
 */
package com.ixlaren.drop.data

data class CreatorUnlock(val creatorId: String, val creator: String)
