/*
 * Defines a trigger row and its flat JSON form, with one key per field.
 */
package com.ixlaren.drop.online.control

/**
 * One trigger row.
 */
data class TriggerRow(
    val id: String,
    val name: String,
    val sub: String?,
    val fx: String?,
)

fun TriggerRow.json(): kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.buildJsonObject {
    put("id", kotlinx.serialization.json.JsonPrimitive(id))
    put("name", kotlinx.serialization.json.JsonPrimitive(name))
    /**
     * A null sub or fx becomes JSON null, so the key is still present.
     */
    put("sub", kotlinx.serialization.json.JsonPrimitive(sub))
    put("fx", kotlinx.serialization.json.JsonPrimitive(fx))
}
