package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * Quoted values give null even when they read "true"; absent keys too.
 */
fun JsonObject.bool(key: String): Boolean? = (get(key) as? JsonPrimitive)?.takeIf { it.isString.not() }?.booleanOrNull
