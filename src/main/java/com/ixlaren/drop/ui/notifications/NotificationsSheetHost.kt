package com.ixlaren.drop.ui.notifications

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.graphics.toArgb
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.ui.shell.NotificationsSheetContent
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.theme.DropColors

/** The inbox sheet, shown while the notifications repository has it open (bell, push tap, menu). */
@Composable
fun NotificationsSheetHost() {
    val repo = AppGraph.notifications
    val open by repo.sheetOpen.collectAsState()
    if (!open) return
    val items by repo.items.collectAsState()
    val lastSeen by repo.lastSeenId.collectAsState()
    FrostSheet({ repo._sheetOpen.value = false }, title = "Notifications") {
        NotificationsSheetContent(items, lastSeen, DropColors.AccSoft.toArgb().toLong() and 0xFFFFFFFFL)
    }
}
