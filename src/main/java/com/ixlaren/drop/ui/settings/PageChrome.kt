package com.ixlaren.drop.ui.settings

/**
 * Equality compares both title and crumb.
 */
data class PageChrome(val title: String, val crumb: String)
