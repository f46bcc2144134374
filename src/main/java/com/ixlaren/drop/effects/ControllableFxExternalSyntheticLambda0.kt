/*
 * One-argument function whose body is picked by switching. Body 0 adds or removes types in the
 * excluded-effects setting. Body 1 forwards a string and body 2 forwards a list, each only when
 * enabled is true.
 */
package com.ixlaren.drop.effects

import com.ixlaren.drop.core.data.SettingsRepository

class `ControllableFx$$ExternalSyntheticLambda0`(
    val enabled: Boolean,
    val target: Any?,
    // Selects which of the merged lambda bodies runs.
    val switching: Int,
) : (Any?) -> Any {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(o: Any?): Any {
        when (switching) {
            0 -> {
                val list = target as List<String>
                val settings = o as SettingsRepository.Settings
                // The parsed set is copied into a mutable set. The listed types are removed when
                // enabled is true and added otherwise, and duplicates collapse.
                val collection = ControllableFx.excluded(settings).toMutableSet()
                if (enabled) {
                    collection.removeAll(list.toSet())
                } else {
                    collection.addAll(list)
                }
                // Writes the set back as a comma-joined string, the form that excluded parses.
                return settings.copy(controlExcludedFx = collection.joinToString(","))
            }
            1 -> {
                val function = target as (String) -> Any?
                val s = o as String
                if (enabled) {
                    // Passes at most the first 4000 characters.
                    function(s.take(4000))
                }
                return Unit
            }
            else -> {
                val function = target as (List<*>) -> Any?
                val list = o as List<*>
                if (enabled) {
                    function(list)
                }
                return Unit
            }
        }
    }
}
