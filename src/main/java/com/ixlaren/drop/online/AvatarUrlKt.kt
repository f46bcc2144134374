@file:JvmName("AvatarUrlKt")

package com.ixlaren.drop.online

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun JsonObject.avatarUrl(): String? {
    val jsonElement = get("avatar_url")
    var str: String? = null
    var jsonPrimitive = jsonElement as? JsonPrimitive
    if (jsonPrimitive != null) {
        // Only a JSON string counts, so a numeric or boolean avatar_url gives null rather than
        // its text.
        if (!jsonPrimitive.isString) {
            jsonPrimitive = null
        }
        if (jsonPrimitive != null) {
            str = jsonPrimitive.content
        }
    }
    return httpUrlOrNull(str)
}

fun httpUrlOrNull(str: String?): String? {
    if (str != null) {
        val string = str.trim()
        if (string.startsWith("https://", false) || string.startsWith("http://", false)) {
            return string
        }
    }
    return null
}
