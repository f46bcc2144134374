package com.ixlaren.drop.ui.settings

/**
 * Snapshot of three permission flags; two snapshots are equal only when all three flags match.
 *
 * Hash uses only the three flags that equals compares, so equal states always hash alike.
 * Output lists the flags in constructor order: overlay, notifications, batteryUnrestricted.
 */
data class PermissionState(
    val overlay: Boolean,
    val notifications: Boolean,
    val batteryUnrestricted: Boolean,
)
