package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.longOrNull

/** A non-string wire value as a Long, or null. */
fun JsonObject.long(key: String): Long? = (this[key] as? JsonPrimitive)
    ?.takeUnless { it.isString }
    ?.longOrNull

/** String content; numbers are not strings. */
fun JsonObject.string(key: String): String? = (this[key] as? JsonPrimitive)
    ?.takeIf { it.isString }
    ?.content

fun string(key: String, o: JsonObject): String? = o.string(key)

fun long(key: String, o: JsonObject): Long? = o.long(key)
