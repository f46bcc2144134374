package com.ixlaren.drop.online.control

/** What a running instance can show. */
data class RunningRow(
    val inst: String,
    val fx: String?,
    val name: String,
    val by: ControlOwner?,
    val started: Long,
    /** epoch-ms it auto-ends, or null if it runs until stopped. */
    val ends: Long?,
)

fun RunningRow.json(): kotlinx.serialization.json.JsonObject = kotlinx.serialization.json.buildJsonObject {
    put("inst", kotlinx.serialization.json.JsonPrimitive(inst))
    put("fx", kotlinx.serialization.json.JsonPrimitive(fx))
    put("name", kotlinx.serialization.json.JsonPrimitive(name))
    put("by", by?.let { kotlinx.serialization.json.JsonPrimitive(it.name) } ?: kotlinx.serialization.json.JsonNull)
    put("started", kotlinx.serialization.json.JsonPrimitive(started))
    put("ends", kotlinx.serialization.json.JsonPrimitive(ends))
}
