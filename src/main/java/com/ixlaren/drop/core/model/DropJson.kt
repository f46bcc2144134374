package com.ixlaren.drop.core.model

import kotlinx.serialization.json.Json

/**
 * Shared Json configuration: it starts from the library defaults and the builder lambda
 * adjusts them. Keys this build does not know are skipped; defaults are left out when writing.
 */
@JvmField
val DropJson: Json = Json(Json.Default) { ignoreUnknownKeys = true }
