package com.ixlaren.drop.ui.theme

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Fixed size constants; several share a value but are separate fields.
 */
object FrostSize {
    val appBar: Dp
    val button: Dp
    val buttonBig: Dp
    val buttonSmall: Dp
    val input: Dp
    val inputSmall: Dp
    val iconButton: Dp
    val iconButtonLarge: Dp
    val liftedRow: Dp
    val nav: Dp
    val playBar: Dp
    val row: Dp
    val rowTight: Dp
    val touch: Dp

    init {
        // row and appBar are both 52, rowTight and buttonBig both 44, buttonSmall and iconButton
        // both 30; changing one leaves its twin as it is.
        row = 52.dp
        rowTight = 44.dp
        liftedRow = 54.dp
        button = 38.dp
        buttonSmall = 30.dp
        buttonBig = 44.dp
        input = 40.dp
        inputSmall = 34.dp
        iconButton = 30.dp
        iconButtonLarge = 36.dp
        appBar = 52.dp
        playBar = 40.dp
        nav = 74.dp
        // touch, at 48, is larger than both icon button sizes.
        touch = 48.dp
    }
}
