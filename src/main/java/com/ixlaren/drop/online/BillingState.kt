package com.ixlaren.drop.online

/** Billing snapshot. */
data class BillingState(
    val linked: Boolean,
    val entitled: Boolean,
    val status: String,
    val tier: String,
    val refreshedAt: String,
    val manageUrl: String,
)
