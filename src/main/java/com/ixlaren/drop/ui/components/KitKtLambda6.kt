/*
 * Renders a coloured section header or a SecondsBox, chosen by classId, so payload and value mean
 * different things in each branch.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.rules.SecondsBox

@Composable
internal fun KitKtLambda6(classId: Int, payload: Any?, value: Long) {
        when (classId) {
            0 -> {
                val modifier = payload as Modifier
                // value holds the packed colour.
                SectionHeader(modifier, Color(value.toULong()))
            }
            else -> {
                val function = payload as (Long) -> Unit
                // Here value goes to SecondsBox unchanged, and payload is its callback.
                SecondsBox(value, function)
            }
        }
}
