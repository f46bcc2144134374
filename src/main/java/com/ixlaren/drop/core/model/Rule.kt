package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A rule: trigger + gates + actions + lifetime.
 */
@Serializable
data class Rule(
    @SerialName("id") val id: String,
    val name: String? = null,
    val description: String? = null,
    val enabled: Boolean = true,
    @SerialName("when") val trigger: Trigger,
    val targets: @Serializable(with = TargetGateSetSerializer::class) Set<TargetGate> = emptySet(),
    val zone: String? = null,
    @SerialName("zone_mode") val zoneMode: ZoneMode = ZoneMode.Overlaps,
    val monitor: String? = null,
    @SerialName("wait_ms") val waitMs: Long? = null,
    @SerialName("do") val steps: List<DoStep>,
    val lifetime: Lifetime = Lifetime.DEFAULT,
    val envelope: Envelope = Envelope(),
    val exclusive: Boolean = false,
    val chance: Float = 1f,
    val track: Boolean = true,
    @SerialName("once_per_appearance") val oncePerAppearance: Boolean = true,
    @SerialName("recount_ms") val recountMs: Long? = null,
    @SerialName("only_if") val onlyIf: RuleGate? = null,
    @SerialName("stop_when") val stopWhen: StopWhen? = null,
)
