@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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

/**
 * A form row with its [label] (and [trailing] hint) above the control in [content]; [note]
 * explains it. [inset] leaves out the top hairline of the first row in a group.
 */
@Composable
fun StackRow(
    label: String,
    modifier: Modifier = Modifier,
    trailing: String? = null,
    inset: Boolean = false,
    note: String? = null,
    content: @Composable () -> Unit,
) {
    Column(
        modifier.fillMaxWidth().then(if (inset) Modifier else Modifier.hairlineTop()).padding(vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(label, Modifier.weight(1f), style = FrostType.body, color = DropColors.Tx)
            if (trailing != null) Text(trailing, style = FrostType.mono, color = DropColors.Mut)
        }
        if (note != null) Note(note)
        content()
    }
}
