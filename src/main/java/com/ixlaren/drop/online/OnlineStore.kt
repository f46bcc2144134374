package com.ixlaren.drop.online

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate keeps one DataStore for the "online" file per process.
 */
private val Context.onlineDataStore by preferencesDataStore(name = "online")
