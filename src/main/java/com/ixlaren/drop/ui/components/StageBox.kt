@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/** A stage that shows the text styles as they are now set (font choice and bold text). */
@Composable
fun StageBox() {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(FrostRadius.Rl)
            .background(DropColors.Stage)
            .border(1.dp, DropColors.Hair, FrostRadius.Rl)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text("Aa", style = FrostType.display, color = DropColors.Tx)
        Text("The quick brown fox jumps over the lazy dog.", style = FrostType.body, color = DropColors.Tx)
        Text("Notes and hints read like this.", style = FrostType.note, color = DropColors.Mut)
    }
}
