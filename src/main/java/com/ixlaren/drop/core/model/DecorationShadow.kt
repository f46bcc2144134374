/*
 * Describes one shadow's offset, radius, opacity and colour; every default is zero except colour.
 */
package com.ixlaren.drop.core.model

data class DecorationShadow(
    val x: Float = 0f,
    val y: Float = 0f,
    val radius: Float = 0f,
    val opacity: Float = 0f,
    val colour: Int = 0xFFFFFFFF.toInt(),
)
