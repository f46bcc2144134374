package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.components.AdvancedDisclosure
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.integrations.OpenShockClient.Shocker
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
import kotlinx.coroutines.launch

// OpenShockPage, moved here from SettingsIntegrationsPages.kt.
@Composable
fun OpenShockPage(
  model: SettingsViewModel,
  settings: Settings,
) {
  run {
    val vm: IntegrationsViewModel = viewModel()
    val shockers by vm.shockers.collectAsState(emptyList())
    val refreshing by vm.refreshingShockers.collectAsState()
    val reappearGapMs by vm.reappearGapMs.collectAsState()
    var showLimits by rememberSaveable { mutableStateOf(false) }
    // Keyed on the enabled flag, so shockers are refreshed on entry and again each time the
    // integration is switched on.
    LaunchedEffect(settings.openShockEnabled) {
      if (settings.openShockEnabled) vm.refreshShockers()
    }
    FrostRows { OpenShockEnabledRow(settings, model) }
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
    DropTextField(
      value = settings.openShockToken,
      onValueChange = { t -> model.update { it.copy(openShockToken = t) } },
      label = "API token",
      placeholder = "paste token",
      isPassword = true,
    )
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
    DropTextField(
      value = settings.openShockApiServer,
      onValueChange = { t -> model.update { it.copy(openShockApiServer = t) } },
      label = "API server",
      placeholder = "https://api.openshock.app",
    )
    Note("leave empty for the official server")
    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
    FrostRows {
      ReusableShockersRow(
        shockers = shockers,
        refreshing = refreshing,
        vm = vm,
      )
    }
    // The limits section is marked active when a shock cooldown is set or the re-trigger gap is
    // anything other than 500 ms.
    val limitsSet =
      settings.openShockCooldownMs > 0L ||
        reappearGapMs != 500L
    AdvancedDisclosure(
      open = showLimits,
      onToggle = { showLimits = !showLimits },
      active = limitsSet,
    ) {
      FrostRows {
        FrostRow(
          title = "Min gap between shocks",
          trailing = {
            DropTextField(
              value = (settings.openShockCooldownMs / 1000L).toString(),
              onValueChange = { s ->
                s
                  .toLongOrNull()
                  ?.coerceIn(0L, 30L)
                  ?.let { model.update { s -> s.copy(openShockCooldownMs = it * 1000L) } }
              },
            )
          },
          stacked = true,
        )
        // The range 0..10000 with 99 steps gives 101 stops, 100 ms apart.
        SliderRow(
          label = "Re-trigger gap",
          value = reappearGapMs.toFloat(),
          range = 0f..10000f,
          onChange = { v ->
            val gap = v.toLong().coerceIn(0L, 10000L)
            if (gap != vm.reappearGapMs.value) vm.viewModelScope.launch { vm.setReappearGapMs(gap) }
          },
          format = { v -> formatSecondsGap(v.toLong()) },
          steps = 99,
          hint = "how long a trigger must be gone before it can fire again",
        )
      }
    }
  }
}

/** The OpenShock switch. */
@Composable
internal fun OpenShockEnabledRow(settings: Settings, model: SettingsViewModel) {
  FrostRow("OpenShock", subtitle = "shocks from rules and friends", first = true,
    trailing = { FrostToggle(settings.openShockEnabled, { model.setOpenShockEnabled(it) }) })
}

/** The shockers the token reaches, with a refresh. */
@Composable
internal fun ReusableShockersRow(shockers: List<Shocker>, refreshing: Boolean, vm: IntegrationsViewModel) {
  FrostRow(
    "Shockers",
    subtitle = if (shockers.isEmpty()) "none found" else shockers.joinToString(", ") { it.name },
    value = if (refreshing) "refreshing…" else "${shockers.size}",
    onClick = vm::refreshShockers,
  )
}
