package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * Serialized under key "do" as "wait_blink"; timeoutMs defaults to null when absent.
 */
@Serializable
@SerialName("wait_blink")
@JsonClassDiscriminator("do")
data class WaitBlink(
    @SerialName("timeout_ms") val timeoutMs: Long? = null,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
