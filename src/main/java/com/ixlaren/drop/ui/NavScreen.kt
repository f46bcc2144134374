package com.ixlaren.drop.ui

import androidx.compose.ui.graphics.vector.ImageVector

/** The bottom bar's tabs, named as NAV_ITEMS keys them; [fixedLabel] titles the app bar. */
enum class NavScreen(val fixedLabel: String?) { Home("Home"), Rules("Rules"), Market("Market"), Friends(null), Settings("Settings") }

/** What the bottom bar's fourth slot shows. */
data class NavSlot(val icon: ImageVector)
