package com.ixlaren.drop.ui.rules.setups

import kotlin.jvm.internal.Ref
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.doubleOrNull

val RS_ARMS = listOf(1, 2, 3, 4, 6, 8)

/** Matches a `#rrggbb` colour. */
val RGB_HEX = Regex("#[0-9a-fA-F]{6}")

fun readLookOpt(
    json: JsonObject,
    ref: Ref.BooleanRef,
    key: String,
    fallback: Any?,
    transform: (JsonPrimitive) -> Any?,
): Any? {
    // A missing key gives the fallback without setting the flag.
    if (!json.containsKey(key)) return fallback
    // Objects, arrays and JSON null all count as unreadable, failing the cast or the transform and
    // setting the flag.
    val value = json[key] as? JsonPrimitive
    val result = value?.let(transform)
    if (result != null) return result
    // A present but unreadable value falls back and sets the flag.
    ref.element = true
    return fallback
}

/**
 * Read one number in [min]..[max] from the look. A present but invalid value
 * gives [fallback] and sets [ref]; an absent one gives [fallback] alone.
 */
fun readLookNum(
    json: JsonObject,
    ref: Ref.BooleanRef,
    key: String,
    min: Double,
    max: Double,
    fallback: Double,
): Double = readLookOpt(json, ref, key, fallback) { primitive ->
    primitive.doubleOrNull?.takeIf { !primitive.isString && it in min..max }
} as Double
