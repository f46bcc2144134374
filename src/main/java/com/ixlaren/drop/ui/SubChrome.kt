package com.ixlaren.drop.ui

/**
 * Title, optional breadcrumb and back action for a sub page.
 */
data class SubChrome(
    val title: String,
    val crumb: String?,
    val onBack: () -> Unit,
)
