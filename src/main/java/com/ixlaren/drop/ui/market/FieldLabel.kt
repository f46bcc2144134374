package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/** A form field's label, with an optional [hint] (a rule or a count) at its end. */
@Composable
fun FieldLabel(label: String, hint: String? = null) {
    Row(Modifier.fillMaxWidth().padding(bottom = 5.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, Modifier.weight(1f), style = FrostType.fieldLabel, color = DropColors.Mut)
        if (hint != null) Text(hint, style = FrostType.fieldLabel, color = DropColors.Faint)
    }
}
