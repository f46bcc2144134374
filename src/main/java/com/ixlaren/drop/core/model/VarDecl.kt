package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

/**
 * Declaration of a single counter: its display format plus an optional
 * value and text.
 */
@Serializable
data class VarDecl(
    val format: VarFormat = VarFormat.Number,
    val value: Long? = null,
    val text: String? = null,
)
