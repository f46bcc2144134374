package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.enableEffectsIn
import com.ixlaren.drop.ui.rules.RulesViewModel
import kotlinx.coroutines.flow.first

/**
 * Readies the effect a setup relies on: an override in the active profile that switched it off is
 * switched back on, so the saved rule shows it. Nothing is written when it is already on.
 */
suspend fun RulesViewModel.warmEffect(name: String) {
    val repo = AppGraph.profileRepository
    val bundle = repo.activeBundle.first()
    val overrides = enableEffectsIn(bundle.effectOverrides, setOf(name))
    if (overrides !== bundle.effectOverrides) repo.saveActiveBundle(bundle.copy(effectOverrides = overrides))
}
