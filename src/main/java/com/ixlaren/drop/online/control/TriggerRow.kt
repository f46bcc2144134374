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
