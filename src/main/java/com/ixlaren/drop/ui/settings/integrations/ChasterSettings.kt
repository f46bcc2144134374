/*
 * Shows the lock integration's connection state and edits its lock and forfeit defaults. The user
 * can connect by browser sign-in or by pasting a developer token. Each lock or forfeit control
 * writes twice: once through `SettingsViewModel` to the stored settings, and once through
 * `updateChasterLock` to the integration's lock config. The `editable` flag, derived from
 * `st.holding`, is passed only to the switches. A lifecycle observer refreshes the connection
 * after the user comes back from the browser sign-in.
 */
package com.ixlaren.drop.ui.settings.integrations

import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.core.net.toUri
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostSwitch
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.settings.SettingsViewModel
import kotlinx.coroutines.launch

// The offered durations, in milliseconds.
val GAP_CHOICES = listOf(30_000L, 60_000L, 300_000L, 900_000L)
/**
 * Labels from `labelMs`: 10m, 30m, 1h and 4h. The "duration", "agreement gap" and "bump by" rows
 * all use `GAP_CHOICES` instead (30s, 1m, 5m, 15m).
 */
val CAP_CHOICES = listOf(600_000L, 1_800_000L, 3_600_000L, 14_400_000L)

@Composable
fun ChasterSettings(vm: SettingsViewModel, ivm: IntegrationsViewModel, settings: SettingsRepository.Settings) {
    val ctx = LocalContext.current
    val st by ivm.chaster.collectAsState()
    // A screen-level notice, separate from `st.message`. Sign in and Connect both reset it to null
    // before starting, so an earlier result is not shown against the new attempt.
    val notice by ivm.chasterNotice.collectAsState()
    // The pasted token lives only in this composition. It is not saved, and Connect empties it.
    var apiKey by remember { mutableStateOf("") }
    // Lock and forfeit options can only be changed while unlocked.
    val editable = !st.holding
    // Set only by Sign in. It makes the first resume after the browser trip trigger a refresh,
    // while ordinary resumes are ignored.
    var awaitingReturn by remember { mutableStateOf(false) }
    // Re-checks the connection when the user returns from the browser.
    val lifecycle = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner, so a new owner gets a fresh observer. `onDispose` removes the
    // old observer so it stops firing after the screen leaves.
    DisposableEffect(lifecycle) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && awaitingReturn) {
                // Cleared before refreshing, so a later resume does not refresh again until Sign
                // in is pressed anew.
                awaitingReturn = false
                // Runs in the view model's scope, so the refresh continues even if this composable
                // leaves composition first.
                ivm.viewModelScope.launch { AppGraph.chaster.refresh() }
            }
        }
        lifecycle.lifecycle.addObserver(obs)
        onDispose { lifecycle.lifecycle.removeObserver(obs) }
    }

    FrostRows {
        // The title reflects only `st.holding`. The Sign in button is offered in both states.
        FrostRow(title =
            if (st.holding) "locked" else "not locked"
        , trailing = {
            FrostButton("Sign in", onClick = {
                awaitingReturn = true
                ivm._chasterNotice.value = null
                AppGraph.chaster.signIn(ctx)
            }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
        })
    }
    Spacer(Modifier.height(10.dp))
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Note("developer token", Modifier.weight(1f))
        // Opens the token page in an external app via `ACTION_VIEW`.
        FrostButton("Get a token…", onClick = {
            ctx.startActivity(Intent(Intent.ACTION_VIEW, "https://chaster.app/dev".toUri()))
        }, variant = ButtonVariant.Ghost, size = ButtonSize.Small)
    }
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `PasswordVisualTransformation` masks the token on screen. The stored string in `apiKey`
        // stays plain.
        FrostInput(apiKey, { apiKey = it },
            placeholder = "paste token, then Connect",
            modifier = Modifier.weight(1f),
            visualTransformation = PasswordVisualTransformation())
        // The token is copied before the field is emptied. The launched `connect` still receives
        // it, for example "abc" is sent while the field shows "". A blank field is sent as-is.
        FrostButton("Connect", onClick = {
            val token = apiKey
            apiKey = ""
            ivm._chasterNotice.value = null
            ivm.viewModelScope.launch { AppGraph.chaster.connect(token) }
        })
    }
    notice?.let {
        Spacer(Modifier.height(6.dp))
        Note(it)
    }

    SectionLabel("lock")
    FrostRows {
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("auto-lock", Modifier.weight(1f)); FrostSwitch(settings.autoLock, {
                vm.setAutoLock(it)
                // The same setter-plus-config pair repeats for every lock and forfeit row.
                // `updateChasterLock` calls `reconfigured()` before applying the copy.
                ivm.updateChasterLock { c -> c.copy(autoLockDefault = it) }
            }, enabled = editable) } },
            trailing = {},
        )
        // The duration chips take no `editable` flag, unlike the switches in this section.
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("duration", Modifier.weight(1f)); DurationChips(settings.lockDurationMs, GAP_CHOICES) { ms -> vm.setLockDurationMs(ms); ivm.updateChasterLock { c -> c.copy(durationDefaultMs = ms) } } } },
            trailing = {},
        )
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("add time on repeat", Modifier.weight(1f)); FrostSwitch(settings.addTimeOnRepeat, {
                vm.setAddTimeOnRepeat(it)
                ivm.updateChasterLock { c -> c.copy(addTimeOnRepeatDefault = it) }
            }, enabled = editable) } },
            trailing = {},
        )
    }
    SectionLabel("forfeit")
    FrostRows {
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("enabled", Modifier.weight(1f)); FrostSwitch(settings.forfeitEnabled, {
                vm.setForfeitEnabled(it)
                // Turning forfeit off also nulls `sanctionTaskId` and `sanctionPublic`. Turning it
                // back on keeps whatever they hold at that point, which is null after an earlier
                // switch-off.
                ivm.updateChasterLock { c -> c.copy(forfeitEnabled = it, sanctionTaskId = if (it) c.sanctionTaskId else null, sanctionPublic = if (it) c.sanctionPublic else null) }
            }, enabled = editable) } },
            trailing = {},
        )
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("agreement gap", Modifier.weight(1f)); DurationChips(settings.forfeitGapMs, GAP_CHOICES) { ms -> vm.setForfeitGapMs(ms); ivm.updateChasterLock { c -> c.copy(forfeitGapMs = ms) } } } },
            trailing = {},
        )
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("bump by", Modifier.weight(1f)); DurationChips(settings.forfeitBumpMs, GAP_CHOICES) { ms -> vm.setForfeitBumpMs(ms); ivm.updateChasterLock { c -> c.copy(forfeitBumpMs = ms) } } } },
            trailing = {},
        )
        // The cap uses the longer `CAP_CHOICES` list, which ranges from 10 minutes to 4 hours.
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("cap", Modifier.weight(1f)); DurationChips(settings.forfeitCapMs, CAP_CHOICES) { ms -> vm.setForfeitCapMs(ms); ivm.updateChasterLock { c -> c.copy(forfeitCapMs = ms) } } } },
            trailing = {},
        )
        FrostRow(
            title = { Row(verticalAlignment = Alignment.CenterVertically) { Note("punishment on timeout", Modifier.weight(1f)); FrostSwitch(settings.punishmentOnTimeout, {
                vm.setPunishmentOnTimeout(it)
                ivm.updateChasterLock { c -> c.copy(punishmentOnTimeout = it) }
            }, enabled = editable) } },
            trailing = {},
        )
    }
    // `st.message` comes from the integration's own state. It shows at the bottom, apart from the
    // notice under Connect.
    st.message?.let { Spacer(Modifier.height(6.dp)); Note(it) }
}

/** The [choices] as chips labelled by [labelMs], the one equal to [valueMs] picked. */
@Composable
fun DurationChips(valueMs: Long, choices: List<Long>, onPick: (Long) -> Unit) {
    // A chip is selected only on exact equality. A stored 120_000 with `GAP_CHOICES` selects no
    // chip at all.
    ChipFlow { choices.forEach { ms -> Chip(labelMs(ms), selected = ms == valueMs, onClick = { onPick(ms) }) } }
}

/** Short label for a duration: whole hours as "h", whole minutes as "m", otherwise seconds. */
fun labelMs(ms: Long): String {
    // Hours win only on an exact multiple. 3_600_000 gives "1h", but 5_400_000 falls through to
    // "90m".
    if (ms >= 3_600_000L && ms % 3_600_000L == 0L) return "${ms / 3_600_000L}h"
    if (ms >= 60_000L && ms % 60_000L == 0L) return "${ms / 60_000L}m"
    // Integer division truncates, so 1_500 gives "1s". Zero fails both checks and gives "0s".
    return "${ms / 1000}s"
}
