@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/** The line a sheet shows to someone signed out: what it needs before it can go on. */
@Composable
fun SheetText(modifier: Modifier?) {
    Text(
        "Sign in to your Drop account to continue.",
        (modifier ?: Modifier).padding(vertical = 8.dp),
        style = FrostType.body,
        color = DropColors.Mut,
    )
}
