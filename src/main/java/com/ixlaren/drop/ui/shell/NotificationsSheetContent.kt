/*
 * Picks one of three views from the state of items. A null list gives an empty 80dp box, an empty
 * list gives a message, and any other list gives a scrolling column of NotificationRow entries
 * capped at 560dp tall. An item counts as new only when its id is strictly greater than
 * lastSeenId. As a ColumnScope extension, this must be called from inside a Column.
 */
package com.ixlaren.drop.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.online.NotificationsRepository
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans

/**
 * Notifications bottom-sheet content: the feed list, an empty message, or a
 * fixed-height placeholder while [items] is still null. A notification newer
 * than [lastSeenId] is shown as new.
 */
@Composable
internal fun ColumnScope.NotificationsSheetContent(
    items: List<NotificationsRepository.Item>?,
    lastSeenId: Long,
    tint: Long,
) {
    // The null branch must come first, because it is what lets the later branches use items as
    // non-null.
    when {
        items == null ->
            // Still loading: reserve space so the sheet keeps a stable height.
            Box(Modifier.fillMaxWidth().height(80.dp))
        // The 24dp vertical padding gives the empty message some height in the sheet.
        items.isEmpty() -> Text("No notifications", style = FrostSans.styles.body, color = DropColors.Mut, modifier = Modifier.padding(vertical = 24.dp))
        else ->
            Column(
                modifier = Modifier.heightIn(max = 560.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // For example, with lastSeenId 5 and ids 7, 6, 5, the first two rows are tinted
                // and the third is not. Only the first row has no divider above it.
                items.forEachIndexed { i, item ->
                    NotificationRow(
                        item = item,
                        isNew = item.id > lastSeenId,
                        isFirst = i == 0,
                        tint = tint,
                    )
                }
            }
    }
}
