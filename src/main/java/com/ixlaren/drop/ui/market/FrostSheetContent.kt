/*
 * Builds composable content lambdas for sheets: a report sheet body, a scrollable trigger menu and
 * a zone confirmation footer button. Each function takes plain values and callbacks and returns a
 * ColumnScope or RowScope lambda for the caller to place inside its own layout. The caller owns
 * state such as the report reason as MutableState, and these lambdas only read and write it. In
 * the report form, every text edit passes through ReportLengthLimiter, and the text area is also
 * disabled while the submission is busy.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.components.MenuDivider
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.SheetFooter
import com.ixlaren.drop.ui.components.SheetText
import com.ixlaren.drop.ui.home.HomeScreenRowContent
import com.ixlaren.drop.ui.rules.RulesHomeRowContent
import com.ixlaren.drop.ui.rules.SequencesTabRowContent
import com.ixlaren.drop.ui.rules.editor.TriggerOption
import com.ixlaren.drop.ui.rules.editor.ZonePickerAction
import com.ixlaren.drop.ui.rules.editor.toItem

/** Report sheet body: a sign-in prompt when signed out, otherwise the report form. */
fun ReportSheetContent(
    signedIn: Boolean,
    submission: MarketSubmission,
    onDismiss: () -> Unit,
    onSignIn: () -> Unit,
    reason: MutableState<String>,
    onCancel: () -> Unit,
    onSubmit: (String, String) -> Unit,
): @Composable ColumnScope.() -> Unit = {
    if (!signedIn) {
        SheetText(null)
        // The signed-out footer uses SheetFooterButtons, whose button dismisses the sheet before
        // it calls onSignIn.
        SheetFooter(
            Modifier,
            SequencesTabRowContent(4, onDismiss),
            SheetFooterButtons(onDismiss, onSignIn),
        )
    } else {
        // remember has no keys, so the limiter is built once and keeps the submission, reason
        // state and 500 cap from its first composition. Input longer than 500 characters is cut,
        // so pasting 520 characters stores the first 500.
        val onReasonChange = remember { ReportLengthLimiter(submission, reason, 500) }
        FrostTextArea(
            reason.value,
            onReasonChange,
            placeholder = "What's wrong with this share?",
            enabled = !submission.busy,
        )
        // The counter limit repeats the limiter's 500, so the two values must change together.
        CharCount(reason.value.length, 500)
        SheetFooter(
            Modifier,
            RulesHomeRowContent(onCancel, submission, 7),
            HomeScreenRowContent(submission, onSubmit, onDismiss, reason, 6),
        )
    }
}

/** Scrollable trigger menu; unavailable options follow a divider and are dimmed. */
fun TriggerMenuContent(
    available: ArrayList<TriggerOption>,
    unavailable: ArrayList<TriggerOption>,
    selectedId: String,
    settings: Settings,
    enabled: Boolean,
    onSelect: (TriggerOption) -> Unit,
    onDismiss: () -> Unit,
): @Composable ColumnScope.() -> Unit = {
    Column(
        Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(1.dp),
    ) {
        for (option in available) {
            MenuRow(option.toItem(selectedId, settings, enabled, onSelect), onDismiss)
        }
        // The divider appears only when at least one option is unavailable, so an empty list adds
        // no trailing separator.
        if (unavailable.isNotEmpty()) {
            MenuDivider()
            for (option in unavailable) {
                // Unavailable rows get the same toItem arguments as available ones. The only
                // difference here is the 0.5 alpha.
                MenuRow(option.toItem(selectedId, settings, enabled, onSelect), onDismiss, Modifier.alpha(0.5f))
            }
        }
    }
}

/**
 * Footer button that confirms the picked zone through a ZonePickerAction built from these
 * arguments.
 */
fun ZoneFooterButton(
    confirmed: Boolean,
    zoneId: String,
    zoneName: String,
    zones: Set<String>,
    onConfirm: (String, String) -> Unit,
    primaryState: MutableState<*>,
    secondaryState: MutableState<*>,
): @Composable RowScope.() -> Unit = {
    val onClick = remember(confirmed, zoneId, zoneName, zones, onConfirm) {
        // The action is rebuilt when confirmed, the zone id or name, the zone set or onConfirm
        // changes, and is reused otherwise.
        ZonePickerAction(confirmed, zoneId, zoneName, zones, onConfirm, primaryState, secondaryState)
    }
    FrostButton("Use this zone", onClick, Modifier.weight(1f), ButtonVariant.Primary)
}
