package com.ixlaren.drop.core.model;

import androidx.compose.foundation.lazy.LazyDslKt;

import java.util.List;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public abstract class SpiralSpecKt {
    public static final List SPIRAL_AB_FROMS = LazyDslKt.listOf("centre", "point", "angle");

    /**
     * Reads a colour string under the given key and falls back to str2 when it is missing or not a
     * string. It then applies the optional opacity number.
     */
    public static final String spiralFrom$colour(JsonObject jsonObject, String str, String str2) {
        JsonPrimitive spiralFromPrimitive = spiralFrom$prim(str, jsonObject);
        String content = (spiralFromPrimitive == null || !spiralFromPrimitive.isString()) ? null : spiralFromPrimitive.getContent();
        if (content != null) {
            str2 = content;
        }
        // The opacity key is derived by suffix: key "fill" reads "fill_opacity".
        return EffectFileKt.withOpacity_s26_5yw(str2, spiralFrom$flt(str.concat("_opacity"), jsonObject));
    }

    public static final Float spiralFrom$flt(String str, JsonObject jsonObject) {
        JsonPrimitive spiralFromPrimitive = spiralFrom$prim(str, jsonObject);
        Float floatOrNull = spiralFromPrimitive != null ? JsonElementKt.getFloatOrNull(spiralFromPrimitive) : null;
        // Only finite floats pass, because the abs comparison is false for NaN and for both
        // infinities.
        if (floatOrNull == null || !(Math.abs(floatOrNull.floatValue()) <= Float.MAX_VALUE)) {
            return null;
        }
        return floatOrNull;
    }

    /**
     * An object or array under the key is treated the same as a missing key.
     */
    public static final JsonPrimitive spiralFrom$prim(String str, JsonObject jsonObject) {
        JsonElement jsonElement = jsonObject.get(str);
        if (jsonElement instanceof JsonPrimitive) {
            return (JsonPrimitive) jsonElement;
        }
        return null;
    }
}
