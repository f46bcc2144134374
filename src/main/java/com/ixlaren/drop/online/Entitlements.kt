package com.ixlaren.drop.online

/** Account-level entitlements as reported by the server. */
data class Entitlements(
    val premium: Boolean,
    /** Verified-creator account benefits. */
    val creatorBenefits: Boolean,
    val features: EntitlementFeatures,
    val billing: BillingState,
    val supporterOverride: SupporterOverride,
    val discord: DiscordState,
    val itch: ItchState,
    val admin: Boolean,
    /** Server warning, null when there is none. */
    val warning: String?,
)
