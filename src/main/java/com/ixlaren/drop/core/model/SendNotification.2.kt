package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Encoded under serial name "send_notification"; absent fields decode to these defaults.
 */
@Serializable
@SerialName("send_notification")
data class SendNotification(
    val text: String,
    val to: List<String> = emptyList(),
    val push: Boolean = false,
    override val start: StartMode = StartMode.WithPrevious,
) : DoStep
