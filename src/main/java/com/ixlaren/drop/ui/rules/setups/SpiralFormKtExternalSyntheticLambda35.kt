package com.ixlaren.drop.ui.rules.setups

import kotlin.math.roundToInt

// Percent slider for a nullable field of the spiral look; the default value is stored as null.
class SpiralFormKtExternalSyntheticLambda35(
    private val defaultValue: Int,
    private val sp: SpiralLook,
    private val spiralValues: SpiralValues,
    private val onChange: (SpiralValues) -> Unit,
) : (Any?) -> Unit {

    override fun invoke(o: Any?) {
        val roundToInt = (o as Float).roundToInt()
        // defaultValue is in whole percent. With 50, a value of 49.7f rounds to 50 and clears
        // spacing to null, while 62f sets 0.62.
        val number: Int? = if (roundToInt == defaultValue) null else roundToInt
        val value = if (number != null) number / 100.0 else null
        spiralSectionSet(onChange, spiralValues, sp.copy(spacing = value))
    }
}
