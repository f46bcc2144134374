package com.ixlaren.drop.ui

import android.content.Intent
import android.util.Log
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.google.android.gms.common.api.Api
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwModelStore
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.MarketLayout
import com.ixlaren.drop.core.model.Settings
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.toys.SignedInCollector
import com.ixlaren.drop.ui.components.formatMinutesCompact
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.friends.FriendsViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first

/** Collect toast events and surface each as a snackbar. Never returns. */
internal suspend fun collectToasts(snackbar: SnackbarHostState) {
    // showSnackbar suspends until the snackbar is dismissed, so toasts show one at a time and
    // later ones wait in the flow.
    AppGraph.toys.toasts.collect { msg ->
        snackbar.showSnackbar(msg)
    }
}

/** Wait until the state flow reports ready, then log the one-app capture. */
internal suspend fun captureOneApp(api: Api) {
    @Suppress("UNCHECKED_CAST")
    (api.zac as StateFlow<Boolean>).first { it }
    Log.i("DropService", "capturing one app")
}

/** Load the control settings, then the viewers list. */
internal suspend fun syncControlSettings(control: ControlViewModel) {
    control.repo.loadSettings()
    // Runs only after loadSettings returns, so viewers always load second.
    control.repo.loadViewers()
}

/** Clear [map] after 20 seconds if it is non-empty. */
internal suspend fun clearMapAfterDelay(map: SnapshotStateMap<String, *>) {
    if (map.isNotEmpty()) {
        // An empty map returns at once; cancelling during this wait leaves the map uncleared.
        delay(20_000)
        map.clear()
    }
}

/** Persist an OCR-settings mutation. */
internal suspend fun updateOcrSettings(mutate: (Settings) -> Settings) {
    AppGraph.settingsRepository.update(mutate)
}

/** Collect the console messages into the friends model. Never returns. */
internal suspend fun collectFriendMessages(model: FriendsViewModel) {
    model.console.messages.collect(SignedInCollector(model))
}

/** Apply a market-layout change to the persisted settings. */
internal suspend fun updateMarketLayout(layout: MarketLayout) {
    AppGraph.settingsRepository.update { it.copy(marketLayout = layout) }
}

/** Ensure the NSFW classifier model is available. */
internal suspend fun ensureNsfwModel(store: NsfwModelStore) {
    store.ensure()
}
