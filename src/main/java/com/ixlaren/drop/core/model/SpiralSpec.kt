package com.ixlaren.drop.core.model

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.floatOrNull

@JvmField
val SPIRAL_AB_FROMS: List<String> = listOf("centre", "point", "angle")

/**
 * Reads a colour string under the given key and falls back to [default] when it is missing or not a
 * string. It then applies the optional opacity number.
 */
fun spiralFromColour(o: JsonObject, key: String, default: String): HexColor {
    val primitive = spiralFromPrim(key, o)
    val content = if (primitive == null || !primitive.isString) null else primitive.content
    // The opacity key is derived by suffix: key "fill" reads "fill_opacity".
    return HexColor(content ?: default).withOpacity(spiralFromFlt(key + "_opacity", o))
}

fun spiralFromFlt(key: String, o: JsonObject): Float? {
    val floatOrNull = spiralFromPrim(key, o)?.floatOrNull
    // Only finite floats pass, because the abs comparison is false for NaN and for both
    // infinities.
    if (floatOrNull == null || !(Math.abs(floatOrNull) <= Float.MAX_VALUE)) {
        return null
    }
    return floatOrNull
}

/**
 * An object or array under the key is treated the same as a missing key.
 */
fun spiralFromPrim(key: String, o: JsonObject): JsonPrimitive? = o[key] as? JsonPrimitive
