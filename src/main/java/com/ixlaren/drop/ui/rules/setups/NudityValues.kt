package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.core.model.Scope
import kotlinx.serialization.json.JsonObject

/** Nudity — which classes, the image effect, scope, and the content style. */
data class NudityValues(
    val parts: Set<String>,
    val fx: String,
    val scope: Scope,
    val style: JsonObject?,
) : SetupValues {
    /**
     * The id is always Nudity, whatever the field values.
     */
    override val id: SetupId get() = SetupId.Nudity
}
