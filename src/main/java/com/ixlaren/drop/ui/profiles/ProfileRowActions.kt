package com.ixlaren.drop.ui.profiles

/**
 * Callbacks for the actions available on a single profile row.
 */
data class ProfileRowActions(
    val onUpdate: () -> Unit,
    val onUse: () -> Unit,
    val onDetails: () -> Unit,
    val onCopy: () -> Unit,
    val onExport: () -> Unit,
    val onOpenListing: () -> Unit,
    val onShare: () -> Unit,
    val onDelete: () -> Unit,
)
