@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * A side-scrolling shelf of cards under an optional [title]; [content] gets the modifier each
 * card takes (its width). [inset] pads the row's ends.
 */
@Composable
fun Shelf(title: String?, inset: Dp, content: @Composable RowScope.(Modifier) -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        if (title != null) SectionLabel(title)
        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(PaddingValues(horizontal = inset)),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            content(Modifier.width(150.dp))
        }
    }
}
