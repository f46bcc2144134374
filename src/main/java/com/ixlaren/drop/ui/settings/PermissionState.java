package com.ixlaren.drop.ui.settings;

import ai.onnxruntime.OrtUtil$$ExternalSyntheticOutline0;

/**
 * Snapshot of three permission flags; two snapshots are equal only when all three flags match.
 */
public final class PermissionState {
    public final boolean batteryUnrestricted;
    public final boolean notifications;
    public final boolean overlay;

    public PermissionState(boolean overlay, boolean notifications, boolean batteryUnrestricted) {
        this.overlay = overlay;
        this.notifications = notifications;
        this.batteryUnrestricted = batteryUnrestricted;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PermissionState)) {
            return false;
        }
        PermissionState permissionState = (PermissionState) obj;
        return this.overlay == permissionState.overlay && this.notifications == permissionState.notifications && this.batteryUnrestricted == permissionState.batteryUnrestricted;
    }

    /**
     * Hash uses only the three flags that equals compares, so equal states always hash alike.
     */
    public final int hashCode() {
        return Boolean.hashCode(this.batteryUnrestricted) + OrtUtil$$ExternalSyntheticOutline0.m(Boolean.hashCode(this.overlay) * 31, 31, this.notifications);
    }

    /**
     * Output lists the flags in constructor order: overlay, notifications, batteryUnrestricted.
     */
    public final String toString() {
        StringBuilder sb = new StringBuilder("PermissionState(overlay=");
        sb.append(this.overlay);
        sb.append(", notifications=");
        sb.append(this.notifications);
        sb.append(", batteryUnrestricted=");
        return OrtUtil$$ExternalSyntheticOutline0.m(sb, this.batteryUnrestricted, ")");
    }
}
