@file:JvmName("EffectLibraryTabKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.withEnabled
import com.ixlaren.drop.effects.ControllableFx
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * An effect counts as controllable only when it is on, capable, and not excluded. An excluded or
 * switched-off effect is never counted.
 */
internal fun controllable(excluded: Set<String>, effect: PickableEffect): Boolean =
    effect.enabled && ControllableFx.capable(effect.type) && effect.name !in excluded

internal fun inState(excluded: Set<String>, effect: PickableEffect, state: LibraryState): Boolean =
    when (state) {
        LibraryState.Controllable -> controllable(excluded, effect)
        LibraryState.On -> effect.enabled
        LibraryState.Off -> !effect.enabled
    }

// While a state filter is on, changed effects stay listed even if they no longer match
internal fun keep(stateFilter: MutableState<LibraryState?>, kept: MutableState<Set<String>>, names: List<String>) {
    // Without a state filter every effect is already listed, so nothing needs keeping.
    if (stateFilter.value != null) {
        kept.value = kept.value + names
    }
}

internal fun setEnabled(
    scope: CoroutineScope,
    overrides: State<Map<String, JsonElement>>,
    stateFilter: MutableState<LibraryState?>,
    kept: MutableState<Set<String>>,
    name: String,
    enabled: Boolean,
) {
    // The other knobs are kept and only the enabled flag is replaced. No override at all gives a
    // fresh one carrying just the flag.
    val knobs = overrides.value[name] as? JsonObject
    keep(stateFilter, kept, listOf(name))
    scope.launch { AppGraph.profileRepository.setEffectOverride(name, withEnabled(knobs, enabled)) }
}

internal fun stateOk(
    stateFilter: MutableState<LibraryState?>,
    excluded: Set<String>,
    kept: MutableState<Set<String>>,
    effect: PickableEffect,
): Boolean {
    val state = stateFilter.value
    // A kept name passes even after it stops matching the state.
    return state == null || inState(excluded, effect, state) || effect.name in kept.value
}

/**
 * Content-filter types always fall under Adjust. Every other type goes by its own purpose.
 */
fun libraryPurpose(effect: PickableEffect): EffectPurpose =
    if (effect.type in FilterSpec.contentTypes) EffectPurpose.Adjust else effectPurpose(effect, null)
