/*
 * Holds a toggle's on and capability flags, plus its setter callback.
 */
package com.ixlaren.drop.ui.effects

data class TileControl(
    val on: Boolean,
    val capable: Boolean,
    val messageStyle: Boolean,
    val onSet: (Boolean) -> Unit,
)
