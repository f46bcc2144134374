package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone

/**
 * One composable serves several bodies, and classId picks the branch: 0 and 1 the grant control,
 * 2 the same control again, 3 a "Link" button, anything else a status row with a "Fix" button.
 */
@Composable
fun SetupPagesLambda6(
    granted: Boolean,
    onOpen: () -> Unit,
    classId: Int,
) {
        when (classId) {
            // Branches 0 and 1 draw the same GrantControl. SetupPagesLambda4 uses 0 for the
            // overlay row and 1 for notifications.
            0 -> {
                    GrantControl(granted, onOpen)
            }
            1 -> {
                    GrantControl(granted, onOpen)
            }
            2 -> {
                GrantControl(granted, onOpen)
            }
            3 -> {
                    val size = ButtonSize.Small
                    val enabled = !granted
                    FrostButton("Link", onOpen, size = size, enabled = enabled)
            }
            else -> {
                // Any other classId draws a row with a status dot, plus a "Fix" button only while
                // not granted.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    val isGranted = granted
                    StatusDot(
                        if (isGranted) "GRANTED" else "NOT GRANTED", tone =
                        if (isGranted) StatusTone.Ok else StatusTone.Err,
                        bold = true,
                    )
                    // Flipping granted swaps the button in or out.
                    if (!isGranted) {
                        val size = ButtonSize.Small
                        FrostButton("Fix", onOpen, size = size)
                    }
                }
            }
        }
}
