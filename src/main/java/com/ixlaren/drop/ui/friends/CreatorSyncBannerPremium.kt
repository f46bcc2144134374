package com.ixlaren.drop.ui.friends

import androidx.datastore.preferences.core.edit

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.online.OnlineStore

/** Saves the banner's toggle in the online store's preferences. */
internal suspend fun setPremiumFromSyncBanner(on: Boolean) {
    AppGraph.onlineStore.store.edit { it[OnlineStore.PREMIUM] = on }
}
