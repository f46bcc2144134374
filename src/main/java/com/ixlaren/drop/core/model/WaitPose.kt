package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Tagged "wait_pose" under "do"; pose is required, holdMs defaults to 2000, timeoutMs null.
 */
@Serializable
@SerialName("wait_pose")
@JsonClassDiscriminator("do")
data class WaitPose(
    val pose: String,
    @SerialName("hold_ms") val holdMs: Long = 2_000,
    @SerialName("timeout_ms") val timeoutMs: Long? = null,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
