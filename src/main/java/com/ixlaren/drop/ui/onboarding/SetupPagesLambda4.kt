package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.components.FrostIcons

/**
 * Body of the permission rows. Each flag and callback pair goes to the row that shows and acts on
 * it.
 */
class SetupPagesLambda4(
    private val overlayAllowed: Boolean,
    private val onOverlay: Function0<Unit>,
    private val notifOk: Boolean,
    private val onNotif: Function0<Unit>,
) : Function3<ColumnScope, Composer, Int, Unit> {
    override fun invoke(scope: ColumnScope, p2: Composer, p3: Int) {
        val composer = p2 as ComposerImpl
        val changed = p3 and 1
        // A scope lambda also carries flags for the ColumnScope, hence the 0x11 mask. Skipping
        // needs exactly 0x10.
        if (composer.shouldExecute(changed, (p3 and 0x00000011) != 0x00000010)) {
            // The trailing slot is GrantControl from classId 0, which shows overlayAllowed and
            // calls onOverlay.
            FormatKt.FrostRow(
                "Draw over apps", null, "Effects draw on top of everything", FrostIcons.window, false,
                null, null, false, null,
                Utils_jvmKt.rememberComposableLambda(
                    -1497807578,
                    SetupPagesLambda6(overlayAllowed, onOverlay, 0, 0.toByte()), composer
                ), false, true, false, false,
                composer, 805309830, 48, 13810
            )
            FormatKt.FrostRow(
                "Notifications", null, "Session controls and creator messages", FrostIcons.bell, false,
                null, null, false, null,
                Utils_jvmKt.rememberComposableLambda(
                    -1479392817,
                    SetupPagesLambda6(notifOk, onNotif, 1, 0.toByte()), composer
                ), false, false, false,
                false, composer, 805309830, 0, 15858
            )
            // This row has no trailing control and no callback. It only shows "later", because no
            // granted state is passed for it.
            FormatKt.FrostRow(
                "Screen capture", null, "Android asks each time you switch on", FrostIcons.capture, false,
                "later", null, false, null, null, false, false, false, false, composer, 200070, 0, 16338
            )
        } else {
            composer.skipToGroupEnd()
        }
    }

}
