package com.ixlaren.drop.toys

import com.ixlaren.drop.core.data.SettingsRepository
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * Reads and writes the stored list of [KnownToy] entries as JSON; unreadable
 * or blank text yields an empty list.
 */
object KnownToys {
    /**
     * Extra fields in stored JSON are skipped instead of failing the whole parse.
     */
    private val json = Json { ignoreUnknownKeys = true }
    fun parse(text: String): List<KnownToy> {
        if (text.isBlank()) return emptyList()
        // Any decode error drops the entire list, not just the bad entry.
        return runCatching {
            json.decodeFromString(ListSerializer(KnownToy.serializer()), text)
        }.getOrDefault(emptyList())
    }

    /**
     * An empty list becomes "", which parse reads back as an empty list.
     */
    fun encode(list: List<KnownToy>): String =
        if (list.isEmpty()) "" else json.encodeToString(ListSerializer(KnownToy.serializer()), list)
}

/** The remembered toys, read from [SettingsRepository.Settings.toysKnown]. */
val SettingsRepository.Settings.knownToys: List<KnownToy> get() = KnownToys.parse(toysKnown)
