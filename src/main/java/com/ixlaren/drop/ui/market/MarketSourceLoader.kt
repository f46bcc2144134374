/*
 * Loads the bundle the publish screen works from and reloads it whenever editing, profileId or
 * sequenceMode changes. The value is reset to null first so a stale bundle isn't shown during the
 * load, and an empty profileId yields null.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import com.ixlaren.drop.core.model.ProfileBundle

/** Pachetul sursă al publicării: secvența sau profilul ales; nimic la editare. */
@Composable
internal fun rememberShareSource(
    editing: Boolean,
    form: ShareForm,
    viewModel: MarketViewModel,
): ProfileBundle? = produceState<ProfileBundle?>(null, editing, form.profileId, form.sequenceMode) {
    value = null
    if (!editing) {
        value = when {
            form.sequenceMode -> viewModel.shareSource(null)
            form.profileId.isNotEmpty() -> viewModel.shareSource(form.profileId)
            else -> null
        }
    }
}.value
