/*
 * Reduces a JSON element to its primitive text, returning null for arrays, objects, JSON null or a
 * null argument.
 */
package com.ixlaren.drop.online;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonNull;
import kotlinx.serialization.json.JsonPrimitive;

public abstract class ApiKeysRepositoryKt {
    public static final String stringOrNull(JsonElement jsonElement) {
        JsonPrimitive jsonPrimitiveOrNull = jsonElement instanceof JsonPrimitive ? (JsonPrimitive) jsonElement : null;
        if (jsonPrimitiveOrNull == null) {
            return null;
        }
        // JsonNull is a subclass of JsonPrimitive, so it passes the first check and has to be
        // rejected here.
        JsonPrimitive jsonPrimitive = jsonPrimitiveOrNull instanceof JsonNull ? null : jsonPrimitiveOrNull;
        if (jsonPrimitive != null) {
            return jsonPrimitive.getContent();
        }
        return null;
    }
}
