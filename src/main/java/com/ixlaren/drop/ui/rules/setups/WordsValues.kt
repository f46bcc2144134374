package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.Scope
import kotlinx.serialization.json.JsonObject

/** Values for [SetupId.Words]: the word list plus its effect, scope and
 *  optional style. */
data class WordsValues(
    val words: List<String>,
    val fx: String,
    val scope: Scope,
    /** null when no style is set. */
    val style: JsonObject?,
) : SetupValues {
    /**
     * The id is fixed, so every instance reports SetupId.Words.
     */
    override val id = SetupId.Words
}
