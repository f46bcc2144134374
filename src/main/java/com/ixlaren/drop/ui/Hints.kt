package com.ixlaren.drop.ui

import com.ixlaren.drop.core.data.SettingsRepository

/** The dismissed hints, stored comma-separated in Settings.hintsDismissed. */
fun hintIds(stored: String): Set<String> = stored.split(',').filter { it.isNotBlank() }.toSet()

fun SettingsRepository.Settings.markHintSeen(id: String): SettingsRepository.Settings =
    copy(hintsDismissed = (hintIds(hintsDismissed) + id).joinToString(","))
