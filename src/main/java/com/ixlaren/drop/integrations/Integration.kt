package com.ixlaren.drop.integrations

import com.ixlaren.drop.core.data.SettingsRepository

/**
 * Verbs owned by integrations that are currently disabled.
 */
fun List<OutputIntegration>.hiddenDoVerbs(s: SettingsRepository.Settings): Set<String> =
    filter { !it.isEnabled(s) }.flatMap { it.ownedDoVerbs }.toSet()
