/*
 * Draws a banner pinned to the bottom of the full screen. It shows a muted sender line above the
 * centred message text. It reports the banner column's layout coordinates to onBounds on every
 * global positioning, and sends null once the strip leaves composition, so the caller never keeps
 * stale bounds.
 */
package com.ixlaren.drop.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.online.control.ControlBanner
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans

@Composable fun ControlBannerStrip(banner: ControlBanner, onBounds: (LayoutCoordinates?) -> Unit) {
  // Keyed on Unit, so the effect is set up once per entry into composition, and its disposal runs
  // only when the strip is removed.
  DisposableEffect(Unit) {
    onDispose { onBounds(null) }
  }
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.BottomCenter) {
    // onGloballyPositioned comes before clip, background and padding, so the reported bounds cover
    // the whole column, including its navigation bar and inner padding.
    Column(
      Modifier
        .fillMaxWidth()
        .onGloballyPositioned { onBounds(it) }
        .clip(FrostRadius.Sheet)
        .background(DropColors.Sf)
        .navigationBarsPadding()
        .padding(horizontal = 24.dp, vertical = 14.dp),
      verticalArrangement = Arrangement.spacedBy(6.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      // The sender is trimmed and cut to 48 characters before the prefix is added. The result is
      // then ellipsized to one line.
      Text(
        "from ${banner.from.trim().take(48)}",
        color = DropColors.Mut,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
        style = FrostSans.styles.small,
      )
      // The message keeps its line breaks but is capped at five lines, ending in an ellipsis when
      // longer.
      Text(
        banner.text,
        color = DropColors.Tx,
        textAlign = TextAlign.Center,
        overflow = TextOverflow.Ellipsis,
        maxLines = 5,
        style = FrostSans.styles.bodyLarge.copy(fontSize = 17.sp, lineHeight = 22.sp),
      )
    }
  }
}
