@file:JvmName("EntitlementsKt")

package com.ixlaren.drop.online

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.longOrNull

/** Maps a failed account call to a short message for the user. */
fun accountReason(status: Int, code: String?, message: String?, retryAfter: Int?): String = when (code) {
    "offline" -> "couldn't reach the server"
    "unauthorized" -> "sign in first"
    "bad_pitch" -> "that application is too long"
    "discord_not_configured" -> "Discord linking is off on this server"
    "creator_apply_not_configured" -> "applications are closed right now"
    "rate_limited" -> "too many tries, wait a moment"
    "cooldown" -> retryAfter?.let { "just refreshed, try again in ${it}s" } ?: "just refreshed, try again in a moment"
    "already_verified" -> "you're already a verified creator"
    "itch_not_configured" -> "itch.io purchases are off on this server"
    "discord_not_connected" -> "connect Discord first"
    "override_not_allowed" -> "the supporter switch is off for this account"
    else -> if (status == 429) "too many tries, wait a moment" else message ?: when {
        // Reached only for unlisted codes when the status isn't 429 and there is no message. For
        // example, code "gone" with 410 gives "gone (http 410)".
        !code.isNullOrEmpty() -> "$code (http $status)"
        else -> "http $status"
    }
}

/** String or integer value at [key]; anything else reads as empty. */
fun text(key: String, o: JsonObject?): String = when (val v = o?.get(key)) {
    is JsonPrimitive -> if (v.isString || v.intOrNull != null) v.content else ""
    else -> ""
}

/** A missing or non-boolean value reads as [default]. */
fun bool(key: String, o: JsonObject?, default: Boolean = false): Boolean = (o?.get(key) as? JsonPrimitive)?.booleanOrNull ?: default

/** Nested object at [key], or null. */
fun obj(key: String, o: JsonObject?): JsonObject? = o?.get(key) as? JsonObject

/**
 * Reads the entitlements JSON into [Entitlements]. Missing keys read as
 * false or empty rather than as parse errors.
 */
fun parseEntitlements(json: JsonObject?): Entitlements {
    // A section is null when it is absent or not an object. Every field read from it is then false
    // or empty.
    val features = obj("features", json)
    val billing = obj("billing", json)
    val override = obj("supporter_override", json)
    val discord = obj("discord", json)
    val itch = obj("itch", json)

    // When the server sends mobile_owned it replaces owned, and the buy URL comes from the server.
    val owned = itch?.containsKey("mobile_owned") == true

    // warning is kept only when it is a JSON string. A number or boolean there reads as null.
    return Entitlements(
        // "mobile", when it is a boolean, takes the place of "premium".
        premium = (json?.get("mobile") as? JsonPrimitive)?.booleanOrNull ?: bool("premium", json),
        creatorBenefits = bool("creator_benefits", json),
        features = EntitlementFeatures(
            bool("voice_detections", features),
            bool("audio_effects", features),
            bool("premium_effects", features),
        ),
        billing = BillingState(
            linked = bool("linked", billing),
            entitled = bool("entitled", billing),
            status = text("status", billing),
            tier = text("tier", billing),
            refreshedAt = text("refreshed_at", billing),
            manageUrl = text("manage_url", billing),
        ),
        supporterOverride = SupporterOverride(
            bool("allowed", override),
            bool("on", override),
        ),
        discord = DiscordState(
            connected = bool("connected", discord),
            username = text("username", discord),
            verified = bool("verified", discord),
            moderator = bool("moderator", discord),
            linkedAt = text("linked_at", discord),
            reauthRequired = bool("reauth_required", discord),
            oauthAvailable = bool("oauth_available", discord),
            shameAvailable = bool("shame_available", discord),
        ),
        itch = ItchState(
            available = bool("available", itch),
            owned = bool(if (owned) "mobile_owned" else "owned", itch),
            linked = bool("linked", itch),
            username = text("username", itch),
            linkedAt = (itch?.get("linked_at") as? JsonPrimitive)?.let { runCatching { it.longOrNull }.getOrNull() },
            buyUrl = when {
                // A server buy URL that fails the itch.io check becomes empty rather than falling
                // back to the store link.
                owned -> text("mobile_buy_url", itch).takeIf { isItchUrl(it) } ?: ""
                bool("available", itch) -> "https://store.example/sub-control-android"
                else -> ""
            },
        ),
        creator = obj("creator", json)?.let { CreatorState(text("status", it)) },
        admin = bool("admin", json),
        warning = (json?.get("warning") as? JsonPrimitive)?.takeIf { it.isString }?.content,
    )
}

/** The `retryAfter` value (seconds) of a response body, if it has one. */
fun retryAfterOf(json: JsonObject?): Int? = (json?.get("retryAfter") as? JsonPrimitive)?.intOrNull

/**
 * itch.io host check: only https URLs whose host is itch.io or one of its
 * subdomains pass.
 */
fun isItchUrl(url: String): Boolean = run {
    // removePrefix returns the string unchanged when the prefix is absent, so the length test
    // rejects anything that isn't https.
    val rest = url.removePrefix("https://").takeIf { it.length < url.length } ?: return@run false
    // The host ends at the first path, query or fragment delimiter.
    val host = rest.takeWhile { it != '/' && it != '?' && it != '#' && it != '\\' }
    // The dot in ".itch.io" keeps hosts like "notitch.io" out. Matching is case-sensitive, and a
    // port such as "itch.io:443" makes the check fail.
    host == "itch.io" || host.endsWith(".itch.io")
}
