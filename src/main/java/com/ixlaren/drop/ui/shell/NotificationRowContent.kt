/*
 * Renders one entry of the notifications feed as a stack of an optional divider, the title, the
 * body and a right-aligned relative time. When isNew is true, the row's background becomes the
 * caller's tint and the divider and all three texts switch to black. Otherwise the background is
 * transparent and each element uses its own muted theme color. The tint is a packed ARGB value
 * that Color(Long) reads.
 */
package com.ixlaren.drop.ui.shell

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.online.NotificationsRepository
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType

/** One notification row: title, body and relative timestamp, tinted when [isNew]. */
@Composable
internal fun NotificationRow(
    item: NotificationsRepository.Item,
    isNew: Boolean,
    isFirst: Boolean,
    tint: Long,
) {
    // The background comes before the padding, so the tint also fills the 4dp side and 10dp top
    // and bottom padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (isNew) Color(tint) else Color.Transparent)
            .padding(horizontal = 4.dp, vertical = 10.dp),
    ) {
        // The divider sits inside the padded column, so it is drawn 10dp below the row's top edge.
        if (!isFirst) {
            // Divider above every row but the first.
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(1.dp)
                    .background(if (isNew) DropColors.Black else DropColors.Hair)
                    .padding(bottom = 8.dp),
            )
        }
        // The title has no maxLines limit, so a long title wraps onto as many lines as it needs.
        Text(item.title, style = FrostSans.styles.heading, color = if (isNew) DropColors.Black else DropColors.Tx)
        // The body is capped at two lines and cut with an ellipsis.
        Text(item.body, style = FrostSans.styles.body, color = if (isNew) DropColors.Black else DropColors.Mut, maxLines = 2, overflow = TextOverflow.Ellipsis)
        // fillMaxWidth with TextAlign.End pushes the time to the row's right edge.
        Text(
            text = relativeTime(item.createdAt),
            modifier = Modifier.fillMaxWidth(),
            style = FrostType.note,
            color = if (isNew) DropColors.Black else DropColors.Faint,
            textAlign = TextAlign.End,
        )
    }
}
