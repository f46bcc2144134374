/*
 * Pairs a tag name with a Long count as a value.
 */
package com.ixlaren.drop.market

/**
 * Equality and hashing compare both name and count.
 */
data class TagCount(val name: String, val count: Long)
