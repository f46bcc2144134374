package com.ixlaren.drop.market

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.ProfileBundle

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON keys whose values name assets. */
val ASSET_KEYS: List<String> = listOf("asset", "icon_asset", "assets")

/**
 * Every asset a bundle references, skipping blank ids and built-in default images.
 */
fun referencedAssets(bundle: ProfileBundle): LinkedHashSet<String> {
    // Keeps first-seen order and drops duplicates when several places name the same asset.
    val out = LinkedHashSet<String>()
    fun take(s: String?) {
        // Built-in default images are skipped because they are not assets the bundle references.
        if (s.isNullOrBlank() || GlitchImageSpec.DEFAULT_IMAGES.containsKey(s)) return
        out.add(s)
    }
    // A single JSON param value can name one asset as a string or several as an
    // array - both shapes feed the same set.
    fun takeValue(v: JsonElement?) {
        // Number, boolean and object values add nothing.
        take((v as? JsonPrimitive)?.takeIf { it.isString }?.content)
        (v as? JsonArray)?.forEach { take((it as? JsonPrimitive)?.takeIf { p -> p.isString }?.content) }
    }
    val profile = bundle.profile
    // Steps come from level rules, manual effects and effect sets. Only audio steps and effect
    // styles name assets.
    val steps = profile.levels.flatMap { it.rules.flatMap { r -> r.steps } } +
        profile.manualEffects.flatMap { it.steps } +
        profile.effectSets.values.flatten()
    for (step in steps) when (step) {
        is DoStep.PlayAudio -> take(step.asset)
        is DoStep.ApplyEffect -> step.style?.let { style ->
            for (k in ASSET_KEYS) takeValue(style[k])
        }
        else -> {}
    }
    // Effect instances and instance overrides reference assets too.
    for (inst in bundle.effects) {
        val o = inst as? JsonObject ?: continue
        for (k in ASSET_KEYS) {
            takeValue(o[k])
            // An instance may name assets at its top level or under "params", so both are read.
            takeValue((o["params"] as? JsonObject)?.get(k))
        }
    }
    for (ov in bundle.effectOverrides.values) {
        val o = ov as? JsonObject ?: continue
        for (k in ASSET_KEYS) takeValue(o[k])
    }
    return out
}

/**
 * The sequence-share subset: keeps the selected effect sets that exist in the
 * profile and the manual rules that mirror any of them, and no other rules.
 */
fun sequenceShareBundle(bundle: ProfileBundle, selected: Set<String>): ProfileBundle {
    val profile = bundle.profile
    // Unknown names are dropped. For example, {"a","x"} with only "a" in the profile keeps {"a"}.
    val sets = selected.filterTo(mutableSetOf()) { it in profile.effectSets }
    val mirrorRules = profile.manualEffects.filter { r -> sets.any { isMirrorFor(r, it) } }
    val mirrorIds = mirrorRules.mapTo(mutableSetOf()) { it.id }
    return retainShared(bundle, ShareFilter(setOf(), mirrorIds, sets))
}
