package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Zone

/** Validates the zone form, shows the first problem in [errorState], and saves when there is none. */
internal fun ZoneSaveAction(
    formValid: Boolean,
    name: String,
    originalName: String?,
    existingNames: Set<String>,
    onSave: (name: String, Zone) -> Unit,
    zoneState: MutableState<Zone?>,
    errorState: MutableState<String?>
): () -> Unit = {
    val z: Zone? = zoneState.value
    errorState.value = when {
        // Only the first failing check is shown. A missing box outranks a missing name, and both
        // outrank a duplicate name.
        z == null || !formValid -> "drag a box first"
        name.isEmpty() -> "name this zone"
        // An unchanged name is accepted even though it appears in existingNames.
        name != originalName && name in existingNames -> "that name is taken"
        else -> null
    }
    if (errorState.value == null) {
        // z is non-null here because a null zone always sets an error.
        z?.let { onSave(name, it) }
    }
}
