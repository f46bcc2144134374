package com.ixlaren.drop.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.onboarding.OnboardingFlow
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.profiles.SealedEditPrompt
import com.ixlaren.drop.ui.components.LocalRemoteImages
import androidx.compose.runtime.CompositionLocalProvider
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.ui.theme.backdrop

/**
 * Routes to either the onboarding flow or the main app once settings have
 * loaded. A null value means they haven't loaded yet, so nothing is drawn.
 */
@Composable
fun DropRoot(
    index: Int,
    link: AppLink?,
    requestKey: Int,
) {
    // This stays null until the settings flow first emits.
    val settings by produceState<Settings?>(initialValue = null) {
        AppGraph.settingsRepository.settings.collect { value = it }
    }

    var setupExit by remember { mutableStateOf<SetupExit?>(null) }
    val context = LocalContext.current
    // The service is refreshed again each time index changes.
    LaunchedEffect(index) {
        DropService.refresh(context)
    }
    Box(Modifier.fillMaxSize().backdrop()) {
        when {
            settings == null -> {
                // Settings not loaded yet.
            }
            settings?.onboardingDone == false -> {
                // The finished setup's power-on and the rule it fires are handed on to the main app.
                OnboardingFlow(index) { setupExit = it }
            }
            else -> {
                val shop: MarketViewModel = viewModel()
                CompositionLocalProvider(LocalRemoteImages provides shop::image) {
                    // firstLaunch is derived from the setup's exit, and it falls back to false once
                    // onConsume clears it.
                    DropApp(
                        index,
                        link,
                        requestKey,
                        firstLaunch = setupExit.let { it != null && (it.powerOn || it.fireRuleId != null) },
                        ruleLaunch = setupExit?.fireRuleId,
                        onConsume = {
                            setupExit = null
                        },
                    )
                }
            }
        }

        SealedEditPrompt()
    }
}
