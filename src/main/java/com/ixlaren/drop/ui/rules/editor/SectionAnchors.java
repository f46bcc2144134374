package com.ixlaren.drop.ui.rules.editor;

import androidx.compose.ui.Modifier;
import androidx.compose.ui.Modifier$Companion;
import androidx.compose.ui.layout.LayoutIdKt;

import com.ixlaren.drop.ui.theme.SectionPositionCallback;

import java.util.HashMap;

/**
 * Positions of the editor sections, recorded as they are laid out.
 *
 * @property tops Recorded tops.
 */
public final class SectionAnchors {
    /**
     * Filled by the position callbacks, not by this class, and empty until a section has been laid
     * out.
     */
    public final HashMap tops = new HashMap<>();

    /** Modifier that reports where [[section]] is laid out. */
    public final Modifier at(RuleSection section) {
        // A new callback and modifier are created on every call.
        SectionPositionCallback callback = new SectionPositionCallback(this, section, 24);
        return LayoutIdKt.onGloballyPositioned(Modifier$Companion.$$INSTANCE, callback);
    }
}
