/*
 * Shows a sheet that explains the screen-capture mode choice with a fixed, partly bold message,
 * and reports the user's answer to the caller through three separate callbacks.
 */
package com.ixlaren.drop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import androidx.compose.material3.Text
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.CenterSheetSlot
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

@JvmField
val CAPTURE_CHOICE_TEXT: AnnotatedString = buildAnnotatedString {
    append("On the next screen, you'll pick between single app and all screens mode. ")
    // Only the middle clause is bold; the trailing space on the first append and the leading comma
    // on the last one keep the spacing right across the span boundaries.
    withStyle(SpanStyle(fontWeight = FontWeight.SemiBold)) {
        append("Select single app for censoring effects")
    }
    append(", whole screen can only display overlays and not censors.")
}

@Composable
internal fun CaptureChoiceSheet(
    onContinue: () -> Unit,
    onNeverAgain: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Closing the sheet calls onDismiss, not onNeverAgain, so the caller can tell a one-time close
    // from an opt-out.
    CenterSheetSlot(
        title = "Screen capture",
        onClose = onDismiss,
        primary = {
            FrostButton("Don't show again", onNeverAgain, variant = ButtonVariant.Ghost)
            FrostButton("Continue", onContinue)
        },
    ) {
        Text(CAPTURE_CHOICE_TEXT, style = FrostType.note, color = DropColors.Mut)
    }
}
