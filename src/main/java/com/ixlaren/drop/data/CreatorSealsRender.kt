package com.ixlaren.drop.data

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.core.model.withKnobs
import com.ixlaren.drop.effects.HighRiskFx
import kotlinx.coroutines.flow.first
import kotlinx.serialization.json.JsonObject

// The CreatorSeals helpers that read the app graph and the effects' risk list.

/** The effect library's assets, or an empty list when it has none. */
suspend fun CreatorSeals.effectAssets() =
    AppGraph.effectLibrary.assets() ?: emptyList()

/**
 * The spec to render for [file] with [knobs] (or else [storedKnobs]);
 * risky effects come back gated while [highRiskDisabled].
 */
fun CreatorSeals.renderedSpec(
    file: DropEffectFile,
    storedKnobs: JsonObject?,
    highRiskDisabled: Boolean,
    knobs: JsonObject?,
): EffectSpec? {
    // Caller knobs replace the stored ones instead of merging with them. An empty object still
    // wins.
    val spec = file.withKnobs(knobs ?: storedKnobs).toSpec() ?: return null
    // Censor specs are judged by style and speed, not by name, so a Glitch or Static style at
    // speed 0 is not risky.
    val risky = if (spec is LabelledCensorSpec) {
        (spec.style == CensorStyle.Glitch || spec.style == CensorStyle.Static) && spec.speed > 0f
    } else {
        HighRiskFx.isRisky(file.name) || HighRiskFx.isRisky(file.type)
    }
    // Risky effects render normally while high risk is allowed.
    return if (highRiskDisabled && risky) EffectSpec.Gated else spec
}

/** Looks up the named effect and renders it with its stored override knobs, if any. */
suspend fun CreatorSeals.resolveRenderedEffect(name: String, knobs: JsonObject?): EffectSpec? {
    // Takes the current snapshot of the library; null when no effect has that name.
    val file = AppGraph.effectLibrary.effects.first().effectNamed(name) ?: return null
    val overrides = AppGraph.profileRepository.effectOverrides.first()
    // Tries the file name first, then its desktop id. A stored value that isn't an object counts
    // as no override.
    val stored = (overrides[file.name] ?: overrides[EffectIds.toDesktop(file.name)]) as? JsonObject
    return renderedSpec(file, stored, HighRiskFx.disabled(), knobs)
}

