package com.ixlaren.drop.online;

import kotlin.text.StringsKt;
import kotlin.text.StringsKt__StringsJVMKt;

import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;

public abstract class AvatarUrlKt {
    public static final String avatarUrl(JsonObject jsonObject) {
        JsonElement jsonElement = jsonObject.get("avatar_url");
        String str = null;
        JsonPrimitive jsonPrimitive = jsonElement instanceof JsonPrimitive ? (JsonPrimitive) jsonElement : null;
        if (jsonPrimitive != null) {
            // Only a JSON string counts, so a numeric or boolean avatar_url gives null rather than
            // its text.
            if (!jsonPrimitive.isString()) {
                jsonPrimitive = null;
            }
            if (jsonPrimitive != null) {
                str = jsonPrimitive.getContent();
            }
        }
        return httpUrlOrNull(str);
    }

    public static final String httpUrlOrNull(String str) {
        if (str != null) {
            String string = StringsKt.trim(str).toString();
            if (string != null && (StringsKt__StringsJVMKt.startsWith(string, "https://", false) || StringsKt__StringsJVMKt.startsWith(string, "http://", false))) {
                return string;
            }
        }
        return null;
    }
}
