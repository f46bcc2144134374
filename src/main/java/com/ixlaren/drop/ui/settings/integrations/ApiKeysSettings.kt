/*
 * Renders the API key settings section from the keys state and the account state, both collected
 * as Compose state so the screen recomposes when either changes. Revoke and Create call into
 * vm.getKeys(). The resulting list, error or newly created key comes back through the same state
 * and redraws the rows, notes and banner. formatDay turns a key's last-used timestamp into a short
 * day-and-month label using the MONTHS table.
 */
package com.ixlaren.drop.ui.settings.integrations

import android.content.ClipData
import android.content.ClipboardManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.Banner
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.components.frostSurfaceReveal
import com.ixlaren.drop.ui.settings.puppyClickerPageEffect
import com.ixlaren.drop.unlock.dismissNewKey

/** Settings section that lists the active API keys and creates new ones. */

@Composable
fun ApiKeysSettings(vm: IntegrationsViewModel) {
    val ctx = LocalContext.current
    val ks by vm.getKeys().state.collectAsState()
    val act by vm.account.collectAsState()
    // The draft key name lives only in this composition and is cleared right after Create is
    // pressed, whatever the outcome.
    var name by remember { mutableStateOf("") }
    // Keyed on Unit, so it runs once when the section enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) { vm.puppyClickerPageEffect() }

    // Header counter; for example, 2 active keys with maxActive 5 reads "2 of 5".
    SectionLabel("api \u00b7 keys", action = "${ks.active.size} of ${ks.maxActive}")
    Note("lets scripts fire your manual triggers, and a friend's where they allow you control")
    // Without premium only an extra note appears; the key list and the create controls are still
    // drawn.
    if (!act.premium) {
        Spacer(Modifier.height(6.dp))
        Note("needs an active membership to use")
    }

    Spacer(Modifier.height(6.dp))
    if (ks.active.isEmpty()) {
        EmptyState(FrostIcons.key, "No keys yet.")
    } else {
        FrostRows {
            // The index drives both the staggered reveal and the first flag, so only the top row
            // gets first = true.
            ks.active.forEachIndexed { i, k ->
                FrostRow(
                    modifier = Modifier.frostSurfaceReveal(i),
                    title = k.label,
                    value = buildString {
                        // A null lastUsedAt falls back to the fixed text. The except line is added
                        // only when exceptSenders has entries, with their display names joined by
                        // commas.
                        append(k.lastUsedAt?.let { "last used ${formatDay(it)}" } ?: "never required yet")
                        if (k.exceptSenders.isNotEmpty()) {
                            append("\nexcept ")
                            append(k.exceptSenders.joinToString(", ") { it.displayName })
                        }
                    },
                    icon = FrostIcons.key,
                    trailing = {
                        FrostButton("Revoke", { vm.getKeys().revoke(k.id) }, variant = ButtonVariant.Secondary, size = ButtonSize.Small, enabled = !ks.loading)
                    },
                    first = i == 0,
                )
            }
        }
    }
    Spacer(Modifier.height(12.dp))
    Note("new key name")
    Spacer(Modifier.height(5.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Passes !ks.atCap, the same cap condition that disables Create.
        FrostInput(name, { name = it }, Modifier.weight(1f), "what will use it", !ks.atCap)
        // The name is trimmed before create and nothing here checks it, so a blank field sends an
        // empty string.
        FrostButton(
            "Create",
            { vm.getKeys().create(name.trim()); name = "" },
            enabled = !ks.atCap && !ks.loading,
        )
    }
    if (ks.atCap) { Spacer(Modifier.height(6.dp)); Note("you can have ${ks.maxActive} keys, revoke one first") }
    // Any error string from the keys state is shown as a note below the controls.
    ks.error?.let { Spacer(Modifier.height(6.dp)); Note(it) }
    // The banner appears only while created is non-null.
    ks.created?.let { fresh ->
        Spacer(Modifier.height(10.dp))
        Banner("${fresh.key}  copy it now, it is shown only once", Modifier, Tone.Acc, true, FrostIcons.key) {
            // If getSystemService returns null, nothing is copied, but dismissNewKey still runs.
            FrostButton("Copy", {
                val clip = ctx.getSystemService(ClipboardManager::class.java)
                clip?.setPrimaryClip(ClipData.newPlainText("api key", fresh.key))
                vm.dismissNewKey()
            })
        }
    }
}

fun formatDay(ms: Long): String {
    // The argument is multiplied by 1000 before being set as milliseconds, so it is read as
    // seconds; for example, 86400 becomes 86,400,000 ms. The calendar uses the device's default
    // time zone.
    val cal = java.util.Calendar.getInstance().apply { timeInMillis = ms * 1000 }
    // Locale.US fixes the digit formatting, and the result looks like "5 Mar".
    return "%d %s".format(
        java.util.Locale.US,
        cal.get(java.util.Calendar.DAY_OF_MONTH),
        MONTHS[cal.get(java.util.Calendar.MONTH)],
    )
}

/**
 * Indexed by Calendar.MONTH, which runs from 0 to 11, so the list must keep exactly twelve entries
 * in calendar order.
 */
val MONTHS = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
