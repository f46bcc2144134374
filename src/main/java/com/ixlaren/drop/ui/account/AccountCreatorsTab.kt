/*
 * Renders two account tabs: a creator-program pitch with an application form, and account
 * deletion. Both read StateFlows from AccountViewModel through collectAsState and keep their own
 * UI state in remember, so that state is lost when the composable leaves composition. While busy
 * is set, the actions are disabled. The creator form also locks once the Discord entitlement
 * reports verified, and deletion needs a non-blank email and two presses.
 */
package com.ixlaren.drop.ui.account

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostTextArea
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.market.FieldLabel
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/**
 * Shown as bullet rows under the benefits label, in list order.
 */
internal val CREATOR_BENEFITS = listOf(
    "Creator verification tick next to your name",
    "Call-to-action button on your profile",
    "Creator connection: fire manual triggers live on everyone " +
        "running your shared profile",
    "All Supporter benefits",
)

internal val CREATOR_ELIGIBILITY = listOf(
    "Be a creator of kink or sexual content online",
    "Have a following on an NSFW creator platform or your own website",
    "We may need to contact you to verify your account is real",
)

/**
 * Creator program pitch and application form; the form locks once the
 * account is verified.
 */
@Composable
internal fun CreatorsTab(model: AccountViewModel) {
    val ent by model.entitlements.collectAsState()
    val busy by model.busy.collectAsState()
    var application by remember { mutableStateOf("") }

    // Read once into a local val, because a delegated property cannot be smart-cast.
    val e = ent
    // False while the entitlements or their discord entry are null, so the form stays usable until
    // the model reports a verified account.
    val verified = e?.discord?.verified == true

    Text(
        "Join the creator program and get a suite of tools across Examplesoft's apps.",
        style = FrostType.body,
        color = DropColors.Mut,
    )

    Spacer(Modifier.height(6.dp))

    // Falls back to the placeholder label when the entitlements or their creator entry are null.
    FrostRows { RawFrostRow("Creator", e?.creator?.statusLabel ?: "Not a creator yet") }

    SectionLabel("on sub control")
    FrostRows {
        CREATOR_BENEFITS.forEach { BulletRow(it) }
    }

    SectionLabel("eligibility")
    FrostRows { CREATOR_ELIGIBILITY.forEach { BulletRow(it) } }

    Spacer(Modifier.height(14.dp))
    // The counter shows the live length against the 1000-character cap enforced below, for example
    // 240 / 1000.
    FieldLabel(
        "about you, links, and contact info (discord/email)",
        "${application.length} / 1000",
    )
    // An edit that would pass 1000 characters is dropped whole, so an overflowing paste leaves the
    // old text in place instead of being cut short.
    FrostTextArea(
        value = application,
        onValueChange = { if (it.length <= 1000) application = it },
        placeholder = "what you make, where you post it, anything else we should know",
        enabled = !busy && !verified,
    )

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only busy disables refresh, so a verified user can still reload their status.
        FrostButton(
            text = "Refresh status",
            onClick = { model.refreshEntitlements(poke = false) },
            enabled = !busy,
        )
        // Whitespace-only text keeps this disabled, so blank applications never reach
        // applyForCreator; weight(1f) lets it take the width the refresh button leaves.
        FrostButton(
            text = "Apply for creator",
            onClick = { model.applyForCreator(application) },
            variant = ButtonVariant.Primary,
            modifier = Modifier.weight(1f),
            fill = true,
            enabled = !busy && !verified && application.isNotBlank(),
        )
    }
    Spacer(Modifier.height(10.dp))
    Note(
        "we read applications on Discord and reply there, so make sure " +
            "your Discord account is connected",
    )
}

// ---------------------------------------------------------------------------
// Danger
// ---------------------------------------------------------------------------

/**
 * Account deletion with a two-step press.
 */
@Composable
internal fun DangerTab(model: AccountViewModel, onBack: () -> Unit) {
    val email by model.email.collectAsState()
    val busy by model.busy.collectAsState()
    // Held with remember rather than saved, so the button is disarmed again whenever the tab
    // leaves composition.
    var armed by remember { mutableStateOf(false) }

    FrostRows {
        RawFrostRow("", "Deletes your account on our servers and signs you out.")
        // A blank email keeps the button disabled whether or not it is armed.
        DangerAction(
            label = if (armed) "Press again to delete"
                else "Delete account",
            enabled = !busy && email.isNotBlank(),
            onClick = {
                if (armed) {
                    // Disarmed before the call, so any further press has to arm the button again
                    // before it deletes.
                    armed = false
                    // onBack is passed through to deleteAccount rather than called here.
                    model.deleteAccount(onBack)
                } else {
                    armed = true
                }
            },
        )
    }
    Spacer(Modifier.height(12.dp))
    // Follows armed so the hint matches the button label.
    Note(
        if (armed) "Press again to delete." else "First press arms it, second press deletes.",
    )
}
