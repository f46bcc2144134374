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
    /** Where the account stands in the creator program; null when it never applied. */
    val creator: CreatorState?,
    val admin: Boolean,
    /** Server warning, null when there is none. */
    val warning: String?,
)

/** The creator program standing, as the server words it (e.g. "Application received"). */
data class CreatorState(val statusLabel: String)
