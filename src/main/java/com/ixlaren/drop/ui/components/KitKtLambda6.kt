package com.ixlaren.drop.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.rules.SecondsBox

/**
 * classId 0 carries a Modifier for SectionHeader, 1 a (Long) -> Unit for SecondsBox.
 */
internal class KitKtLambda6 private constructor(
    private val classId: Int,
    private val payload: Any?,
    private val value: Long,
) : (Any?, Any?) -> Unit {

    /**
     * Only these constructors set classId, so each payload cast below matches its branch.
     */
    constructor(unused: Int, value: Long, function: (Long) -> Unit) : this(1, function, value)

    constructor(modifier: Modifier, value: Long, unused: Int) : this(0, modifier, value)

    override fun invoke(first: Any?, second: Any?) {
        when (classId) {
            0 -> {
                val modifier = payload as Modifier
                val composer = first as ComposerImpl
                second as Int
                val flags = AnchoredGroupPath.updateChangedFlags(7)
                SectionHeader(modifier, value, composer, flags)
            }
            else -> {
                // Unchecked cast, backed by the constructor above.
                val function = payload as (Long) -> Unit
                val composer = first as ComposerImpl
                second as Int
                val flags = AnchoredGroupPath.updateChangedFlags(1)
                SecondsBox(value, function, composer, flags)
            }
        }
    }
}
