package com.ixlaren.drop.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle

import com.ixlaren.drop.ui.components.CenterSheet

/**
 * Exposes the text to Java as a static field rather than a getter.
 */
@JvmField
val CAPTURE_CHOICE_TEXT: AnnotatedString = buildAnnotatedString {
    append("On the next screen, you'll pick between single app and all screens mode. ")
    // Only this clause is SemiBold; the appends before and after keep the default weight.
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
    // The sheet stores nothing itself, so onNeverAgain must remember the choice.
    CenterSheet(
        title = "Screen capture",
        body = CAPTURE_CHOICE_TEXT,
        primaryLabel = "Continue",
        onPrimary = onContinue,
        onDismiss = onDismiss,
        secondaryLabel = "Don't show again",
        onSecondary = onNeverAgain,
    )
}
