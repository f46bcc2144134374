package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * What ends an intervention.
 *
 * Polymorphic: serialized with a `"until"` class discriminator.
 */
@Serializable
@JsonClassDiscriminator("until")
sealed interface Lifetime {

    /**
     * Ends when its condition ends, after [lingerMs] more milliseconds.
     */
    @Serializable
    @SerialName("condition_ends")
    data class ConditionEnds(
        @SerialName("linger_ms") val lingerMs: Long = 0,
    ) : Lifetime

    /**
     * Held for a fixed [durationMs].
     */
    @Serializable
    @SerialName("for")
    data class For(
        @SerialName("duration_ms") val durationMs: Long,
    ) : Lifetime

    /**
     * Ends on a level change.
     */
    @Serializable
    @SerialName("level_change")
    data object LevelChange : Lifetime

    /**
     * Ends when [phrase] is spoken; [prompt] marks whether the phrase is prompted.
     */
    @Serializable
    @JsonClassDiscriminator("until")
    @SerialName("mantra_spoken")
    data class MantraSpoken(
        val phrase: Phrase,
        val prompt: Boolean = false,
    ) : Lifetime

    /**
     * Ends when turned off.
     */
    @Serializable
    @SerialName("turned_off")
    data object TurnedOff : Lifetime

    /**
     * DEFAULT is typed as ConditionEnds, so callers can read lingerMs without a cast. It differs
     * from a bare ConditionEnds(), which lingers 0 ms, so use DEFAULT wherever the 500 ms linger
     * is intended. The data class is immutable, so one shared instance is enough.
     */
    companion object {
        // Default lifetime: ends with its condition, lingering 500 ms.
        val DEFAULT: ConditionEnds = ConditionEnds(lingerMs = 500)
    }
}
