package com.ixlaren.drop.data

import android.content.Context

import androidx.datastore.preferences.preferencesDataStore

/**
 * The top-level delegate gives one DataStore per process for this file name.
 */
private val Context.dropSettings by preferencesDataStore(name = "drop_settings")
