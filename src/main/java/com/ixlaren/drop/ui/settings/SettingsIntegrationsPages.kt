/*
 * Builds the Compose screens for the integrations part of settings: a menu of links, plus the
 * Intiface, PuppyClicker, Chaster and API keys pages. The menu never navigates itself; a tapped
 * row calls open with that row's Section id and leaves the page switch to the caller. Every page
 * gets an IntegrationsViewModel from viewModel() and reads its StateFlows with collectAsState, so
 * rows recompose when state changes. Settings comes in as a plain parameter, so each page shows
 * the snapshot its caller passes. Edits go back through SettingsViewModel.update or setters, or
 * through methods on the integrations view model.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.IxlaRen.SubControl.R
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.integrations.PuppyClicker
import com.ixlaren.drop.integrations.PuppyClickerClient
import com.ixlaren.drop.online.PuppyClickerMirror
import com.ixlaren.drop.toys.ToyDevice
import com.ixlaren.drop.toys.ToyVia
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.AdvancedDisclosure
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.StatusDot
import com.ixlaren.drop.ui.components.StatusTone
import com.ixlaren.drop.ui.components.ValueTone
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.control.toys.WhileStarted
import com.ixlaren.drop.ui.control.toys.saveOwnPace
import com.ixlaren.drop.ui.settings.integrations.ApiKeysSettings
import com.ixlaren.drop.ui.settings.integrations.ChasterSettings
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import com.ixlaren.drop.unlock.reconnectToys
import com.ixlaren.drop.unlock.scanToys
import com.ixlaren.drop.unlock.stopToys
import kotlinx.coroutines.launch

/**
 * Renders the menu rows and derives each row's status text from live state. A null status leaves
 * the row without a value, so only the rows whose condition holds show anything.
 */
@Composable
fun IntegrationsMenuPage(
  settings: Settings,
  open: (String) -> Unit,
) {
  // viewModel() returns the same instance for the same owner and class, so the menu and the detail
  // pages under one owner share this view model and its flows.
  val vm: IntegrationsViewModel = viewModel()
  val chaster by vm.chaster.collectAsState()
  /* Waits for the OSC outputs (keys.tags, refreshOscTags and an "osc" page, declared nowhere):
  val oscTags by IntegrationsViewModel.keys.tags.collectAsState()
  */
  val account by vm.account.collectAsState()
  /* LaunchedEffect(Unit) { vm.refreshOscTags() } */
  androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
  FrostRows {
    IntegrationsPageLink(
      id = Section.INTIFACE.id,
      title = "Intiface",
      detail = stringResource(R.string.integrations_intiface_body),
      open = open,
    )
    IntegrationsPageLink(
      id = Section.OPENSHOCK.id,
      title = "OpenShock",
      detail = stringResource(R.string.integrations_openshock_body),
      open = open,
    )
    // Shows "locked" only while chaster.holding is true. The Bad tone is always passed, but it has
    // no visible text to colour when the status is null.
    IntegrationsPageLink(
      id = Section.CHASTER.id,
      title = "Chaster",
      detail = stringResource(R.string.integrations_chaster_body),
      status = if (chaster.holding) "locked" else null,
      statusTone = ValueTone.Bad,
      open = open,
    )
    // Needs both signed in and linked. A linked flag left over after signing out shows nothing,
    // matching the linked rule in PuppyClickerPage.
    IntegrationsPageLink(
      id = Section.PUPPYCLICKER.id,
      title = "PuppyClicker",
      detail = stringResource(R.string.integrations_puppyclicker_body),
      status = if (account.signedIn && account.puppyclickerLinked) "linked" else null,
      statusTone = ValueTone.Acc,
      open = open,
    )
    // Both keys must be present for the two checks to appear. With settings.steamKey set but
    // tradrKeyStored() false, or the reverse, the row shows no status.
    IntegrationsPageLink(
      id = Section.API_KEYS.id,
      title = "API keys",
      detail = stringResource(R.string.integrations_api_keys_body),
      status =
        if (settings.steamKey.isNotEmpty() && tradrKeyStored()) "✓ ✓" else null,
      open = open,
    )
    /* Waits for the OSC outputs (above):
    IntegrationsPageLink(
      id = Section.OSC.id,
      title = "OSC outputs",
      detail = stringResource(R.string.integrations_osc_body),
      status = "${oscTags.size}",
      open = open,
    )
    */
  }
}
/**
 * Hands the whole page to ChasterSettings, passing the settings view model, the shared
 * integrations view model and the current settings.
 */
@Composable
fun ChasterPage(
  model: SettingsViewModel,
  settings: Settings,
) {
  val vm: IntegrationsViewModel = viewModel()
  ChasterSettings(model, vm, settings)
}
/**
 * The page body is ApiKeysSettings, driven only by the shared integrations view model.
 */
@Composable
fun ApiKeysPage(
  model: SettingsViewModel,
  settings: Settings,
) {
  val vm: IntegrationsViewModel = viewModel()
  ApiKeysSettings(vm)
}
/**
 * Lays out the Intiface switch, server address, device list, scan and reconnect buttons, the own
 * pace slider and a stop button. Everything shown depends on settings.intifaceEnabled, so turning
 * it off hides devices and reads as offline.
 */
@Composable
fun IntifacePage(
  model: SettingsViewModel,
  settings: Settings,
) {
  run {
    val vm: IntegrationsViewModel = viewModel()
    val toys by vm.toys.collectAsState()
    // A connector that is still up after the switch is turned off counts as not connected, which
    // disables Scan and labels the list "offline".
    val connected = settings.intifaceEnabled && toys.connectorUp
    // Keeps only devices reached through Intiface. When the switch is off the list is empty, so
    // the empty state shows even if toys.devices still holds entries.
    val devices = if (settings.intifaceEnabled) toys.devices.filter { it.via == ToyVia.Intiface } else emptyList()
    WhileStarted(vm::toysPageShown)
    FrostRows { IntifaceEnabledRow(settings, model) }
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
    IntifaceUrlField(
      value = settings.intifaceUrl,
      onChange = { url -> model.update { it.copy(intifaceUrl = url) } },
    )
    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    Note("Install Intiface Central on this phone and start its server.")
    // Errors are shown only while the switch is on. orEmpty gives Note a non-null String even
    // though toys.error was checked above.
    if (settings.intifaceEnabled && toys.error != null) {
      androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
      Note(toys.error.orEmpty())
    }
    // "scanning" needs both connected and scanning. A scan flag left set while offline still reads
    // "offline", because the connected check comes first.
    SectionLabel(
      text = "devices",
      action =
        if (connected && toys.scanning) {
          "scanning"
        } else {
          if (connected) {
            "connected"
          } else {
            "offline"
          }
        },
    )
    if (devices.isEmpty()) {
      EmptyState(FrostIcons.vibe, "No toys yet. Pair them in Intiface Central, then Scan.")
    } else {
      FrostRows { DeviceList(devices) }
    }
    androidx.compose.foundation.layout.Spacer(Modifier.height(12.dp))
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
      modifier = Modifier.fillMaxWidth(),
    ) {
      // Scanning needs a live connector. Reconnect, below, needs only the switch on, so it stays
      // usable while offline to bring the connector back.
      FrostButton(
        text = "Scan for devices",
        onClick = vm::scanToys,
        modifier = Modifier.weight(1f),
        enabled = connected,
        variant = ButtonVariant.Primary,
      )
      FrostButton(
        text = "Reconnect",
        onClick = vm::reconnectToys,
        enabled = settings.intifaceEnabled,
      )
    }
    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    // The own sliders' pace (the Control tab's toys page): kept in the profile and the settings.
    FrostRows {
      // The range 0 to 1000 with steps = 19 gives 21 stops 50 ms apart. The value is truncated and
      // clamped, for example 537.9 becomes 537. A save is launched only when the value differs
      // from settings.ownPaceWaitMs, so repeated callbacks at the same value start no extra saves.
      // It runs in vm.viewModelScope rather than a composition scope.
      SliderRow(
        label = "Own pace",
        value = settings.ownPaceWaitMs.toFloat(),
        range = 0f..1000f,
        onChange = { v ->
          val wait = v.toLong().coerceIn(0L, 1000L)
          if (wait != settings.ownPaceWaitMs) vm.viewModelScope.launch { saveOwnPace(vm, wait) }
        },
        format = { v -> "${v.toLong()} ms" },
        steps = 19,
        hint = "the least gap between two sends from your own sliders",
      )
    }
    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    // Always enabled, whatever the switch or connection state, so toys can be stopped from any
    // state.
    FrostButton(
      text = "Stop everything",
      onClick = vm::stopToys,
      variant = ButtonVariant.Danger,
      icon = FrostIcons.stop,
    )
  }
}
/**
 * Shows the account link state, the access level picker and, for unlinked accounts, an API key
 * field with the click stream status.
 */
@Composable
fun PuppyClickerPage(
  model: SettingsViewModel,
  settings: Settings,
) {
  // The body sits in run so that return@run can end rendering early for a linked account, skipping
  // the key field and stream status.
  run {
    val vm: IntegrationsViewModel = viewModel()
    val account by vm.account.collectAsState()
    val stream by vm.puppyStream.collectAsState()
    val notice by vm.puppyNotice.collectAsState()
    // Keyed on Unit, so client.start() runs each time this page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { PuppyClicker.client.start() }
    val linked = account.signedIn && account.puppyclickerLinked
    // indexOf gives -1 for a level not in LEVELS, for example an empty string. coerceAtLeast(0)
    // then selects the first option instead of passing -1 to Seg.
    val levelIndex = PuppyClickerMirror.LEVELS.indexOf(account.puppyclickerLevel).coerceAtLeast(0)
    FrostRows {
      FrostRow(
        title = "Sub Control account",
        subtitle = account.username.ifEmpty { account.email }.ifEmpty { null },
        trailing = { OnlineAccountAction(account) },
        stacked = true,
      )
      FrostRow(
        title = "PuppyClicker account",
        subtitle = if (!linked) "use the same email in PuppyClicker" else null,
        value =
          when {
            linked && account.puppyclickerName.isNotEmpty() -> "Linked as ${account.puppyclickerName}"
            linked -> "Linked"
            else -> "Not linked"
          },
        tone = if (linked) ValueTone.Acc else ValueTone.Mut,
        active = account.signedIn,
      )
      FrostRow(
        title = "PuppyClicker access",
        subtitle = "covers your whole account, not just this phone",
        active = account.signedIn,
      )
      // Selecting an option maps its index straight back to PuppyClickerMirror.LEVELS[i]. Option 0
      // is allowed whenever signed in, but the others also need a linked account.
      Seg(
        options = PUPPYCLICKER_LEVEL_LABELS,
        selected = levelIndex,
        onSelect = { i: Int -> vm.setPuppyclickerLevel(PuppyClickerMirror.LEVELS[i]) },
        modifier = Modifier.padding(bottom = 10.dp),
        fill = true,
        enabled = account.signedIn,
        optionEnabled = { i: Int -> account.signedIn && (i == 0 || linked) },
      )
      if (linked) {
        FrostRow(
          title = "Clicks as triggers",
          value = "from PuppyClicker",
          tone = ValueTone.Acc,
        )
      }
    }
    notice?.let {
      androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
      Note(it)
    }
    // A linked account needs no separate API key.
    if (linked) return@run
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
    DropTextField(
      value = settings.puppyclickerKey,
      onValueChange = vm::setPuppyclickerKey,
      label = "PuppyClicker V2 API key",
      placeholder = "paste key",
      isPassword = true,
    )
    androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
    Note("Use PuppyClicker Normal Clicks as a trigger in Sub Control.")
    // Only CONNECTED and REJECTED show anything; every other stream state adds no row.
    when (stream) {
      PuppyClickerClient.StreamState.CONNECTED -> {
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        StatusDot("click stream connected", tone = StatusTone.Ok)
      }
      PuppyClickerClient.StreamState.REJECTED -> {
        androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
        Note("PuppyClicker rejected this key.")
      }
      else -> {}
    }
  }
}
/**
 * Wraps FrostRow so a tap reports this row's id through open. Status and tone default to no value
 * and the default tone.
 */
@Composable
private fun IntegrationsPageLink(
  id: String,
  title: String,
  detail: String,
  status: String? = null,
  statusTone: ValueTone = ValueTone.Def,
  open: (String) -> Unit,
) {
  FrostRow(
    title = title,
    subtitle = detail,
    value = status,
    tone = statusTone,
    onClick = { open(id) },
  )
}
/**
 * Built by mapping LEVELS in order, so label i always belongs to LEVELS[i], as Seg's index lookup
 * needs. Any level other than "triggers" or "full" is labelled "Off".
 */
val PUPPYCLICKER_LEVEL_LABELS =
  PuppyClickerMirror.LEVELS.map { level ->
    when (level) {
      "triggers" -> "Manual triggers"
      "full" -> "Full control"
      else -> "Off"
    }
  }

/** Page ids of the integrations pages, as the settings page switch names them. */
enum class Section(val id: String) {
  INTIFACE("intiface"),
  OPENSHOCK("openshock"),
  CHASTER("chaster"),
  PUPPYCLICKER("puppyclicker"),
  /**
   * The id is "apikeys" without the underscore, so ids cannot be derived from the enum names.
   * Callers must match these exact strings.
   */
  API_KEYS("apikeys"),
}

/** The Intiface switch. */
@Composable
internal fun IntifaceEnabledRow(settings: Settings, model: SettingsViewModel) {
  // Marked first so it draws as the top row of its FrostRows group. The toggle writes through
  // model.setIntifaceEnabled rather than copying settings directly.
  FrostRow("Intiface", first = true,
    trailing = { FrostToggle(settings.intifaceEnabled, { model.setIntifaceEnabled(it) }) })
}

/** The Intiface server address. */
@Composable
fun IntifaceUrlField(value: String, onChange: (String) -> Unit) {
  // The placeholder is only a hint. An empty value stays empty and is not replaced by the shown
  // address.
  DropTextField(value = value, onValueChange = onChange, label = "Intiface server", placeholder = "ws://127.0.0.1:12345")
}

/** One row per toy, with its battery while connected. */
@Composable
internal fun DeviceList(devices: List<ToyDevice>) {
  // A disconnected toy reads "offline". A connected one shows its battery as a percent when known,
  // for example 80 becomes "80%", and otherwise "connected". Only index 0 is marked first.
  devices.forEachIndexed { i, d ->
    FrostRow(
      d.name,
      value = if (!d.connected) "offline" else d.battery?.let { "$it%" } ?: "connected",
      tone = if (d.connected) ValueTone.Acc else ValueTone.Mut,
      first = i == 0,
    )
  }
}

/** The API keys page's entry effect: loads the key list. */
suspend fun IntegrationsViewModel.puppyClickerPageEffect() = getKeys().refresh()
