/*
 * Appends a ControlStateFrame's running rows and triggers, as JSON objects in list order, to an
 * array builder the caller supplies and owns.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Adds one object per running row: ids, name, owner, start and end time. */
internal fun ControlStateFrame.addRunning(array: JsonArrayBuilder) {
    for (row in running) {
        array.add(buildJsonObject {
            put("inst", JsonPrimitive(row.inst))
            put("fx", JsonPrimitive(row.fx))
            put("name", JsonPrimitive(row.name))
            val by = row.by
            if (by != null) {
                put("by", buildJsonObject {
                    put("viewer_id", by.viewerId)
                    put("name", by.name)
                })
                // The control session id sits beside "by", not inside it, and both appear only
                // when the row has an owner.
                put("control_session_id", JsonPrimitive(by.controlSessionId))
            }
            put("started", JsonPrimitive(row.started))
            // A missing end time is written as an explicit JSON null rather than left out; a set
            // one is sent as a Long.
            put("ends", row.ends?.let { JsonPrimitive(it.toLong()) } ?: JsonNull)
        })
    }
}

/** Adds one object per trigger; sub and fx only when set. */
internal fun ControlStateFrame.addTriggers(array: JsonArrayBuilder) {
    for (row in triggers) {
        array.add(buildJsonObject {
            put("id", row.id)
            put("name", row.name)
            val sub = row.sub
            // Unlike ends above, a missing sub or fx leaves its key out entirely.
            if (sub != null) {
                put("sub", sub)
            }
            val fx = row.fx
            if (fx != null) {
                put("fx", fx)
            }
        })
    }
}
