package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostType

/** A profile or listing cover: its initials on a lifted tile, [title] read out for it. */
@Composable
fun Cover(initials: String, title: String, modifier: Modifier = Modifier, size: CoverSize = CoverSize.M) {
    val box = when (size) {
        CoverSize.S -> Modifier.size(40.dp)
        CoverSize.M -> Modifier.size(56.dp)
        CoverSize.Wide -> Modifier.fillMaxWidth().aspectRatio(16f / 9f)
        CoverSize.Banner -> Modifier.fillMaxWidth().aspectRatio(3f)
    }
    Box(
        modifier.then(box).clip(FrostRadius.Rl).background(DropColors.Lift).semantics { contentDescription = title },
        contentAlignment = Alignment.Center,
    ) {
        Text(initials, style = FrostType.value, color = DropColors.Acc)
    }
}
