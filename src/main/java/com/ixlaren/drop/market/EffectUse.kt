/*
 * Records one effect use: fx, name, untyped details, a count and a nullable type.
 */
package com.ixlaren.drop.market

data class EffectUse(
    val fx: String,
    val name: String,
    val details: List<Any?>,
    val count: Int,
    val type: String?,
)
