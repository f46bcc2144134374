/*
 * Serializable rule holding a list of tests and a gate, which defaults to Gate.All.
 */
package com.ixlaren.drop.core.model

import kotlinx.serialization.Serializable

@Serializable
data class RuleGate(
    val gate: Gate = Gate.All,
    val of: List<Test>,
)
