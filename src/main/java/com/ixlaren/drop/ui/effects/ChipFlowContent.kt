package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow

/**
 * A flowing row of purpose-category chips, led by an "All" chip. Each purpose
 * chip carries a small dot in the purpose's colour; purposes that can't be
 * used here are dimmed and can't be picked.
 */
@Composable
fun SearchFilterChips(filter: MutableState<EffectPurpose?>, screenOnly: Boolean, textAllowed: Boolean) {
    ChipFlow {
        // Null filter means no purpose is picked, so "All" shows selected then.
        Chip("All", selected = filter.value == null, onClick = { filter.value = null })
        for (purpose in EffectPurpose.entries) {
            // && binds tighter than ||: with screenOnly only WholeScreen is usable, and Text also
            // needs textAllowed.
            val usable = !(screenOnly && purpose != EffectPurpose.WholeScreen ||
                purpose == EffectPurpose.Text && !textAllowed)
            // Unusable chips get a null onClick and are marked disabled for accessibility; the 0.4
            // alpha is only visual.
            Chip(
                purpose.label,
                Modifier
                    .alpha(if (usable) 1f else 0.4f)
                    .semantics(mergeDescendants = true) { if (!usable) disabled() },
                filter.value == purpose,
                onClick = if (usable) ({ filter.value = purpose }) else null,
                leading = {
                    Box(Modifier.size(6.dp).background(purpose.colour, CircleShape))
                },
            )
        }
    }
}
