/*
 * Holds the control settings for the friends, link and puppyclicker pages and builds them from a
 * JSON object. The companion's parse reads each field by its snake_case key, with one shared rule
 * per kind of value: flags go through parseFlag, levels through parseLevel, and paused_until is
 * kept only when positive. The result is a value built from read-only properties, so changing a
 * setting means making a new object.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The control settings of the friends, link and puppyclicker pages.
 */
data class ControlSettings(
    val friendsLevel: String,
    val friendsImages: Boolean,
    val friendsShots: Boolean,
    val friendsBackground: Boolean,
    val linkLevel: String,
    val linkImages: Boolean,
    val linkShots: Boolean,
    val linkBackground: Boolean,
    val puppyclickerLevel: String,
    val linkAskName: Boolean,
    val linkTurnstile: Boolean,
    val widget: Boolean,
    val pausedUntil: Long?,
    val linkUrl: String?,
    val discordAvailable: Boolean,
    val friendsToys: Boolean,
    val friendsPain: Boolean,
    val linkToys: Boolean,
    val linkPain: Boolean,
    val puppyclickerToys: Boolean,
    val puppyclickerPain: Boolean,
) {
    /**
     * parseFlag accepts only a real JSON boolean, so the string "true" and the number 1 both read
     * as false. parseLevel treats a missing key and an empty string alike, so {"link_level": ""}
     * gives a linkLevel of "nothing". A paused_until of 0 or below becomes null, so only a
     * positive value is kept.
     */
    companion object {
        /** Reads a `/control/settings` body. */
        fun parse(o: JsonObject): ControlSettings = ControlSettings(
            friendsLevel = parseLevel("friends_level", o),
            friendsImages = parseFlag("friends_images", o),
            friendsShots = parseFlag("friends_shots", o),
            friendsBackground = parseFlag("friends_background", o),
            linkLevel = parseLevel("link_level", o),
            linkImages = parseFlag("link_images", o),
            linkShots = parseFlag("link_shots", o),
            linkBackground = parseFlag("link_background", o),
            puppyclickerLevel = parseLevel("puppyclicker_level", o),
            linkAskName = parseFlag("link_ask_name", o),
            linkTurnstile = parseFlag("link_turnstile", o),
            widget = parseFlag("widget", o),
            pausedUntil = long("paused_until", o)?.takeIf { it > 0L },
            linkUrl = string("link_url", o),
            discordAvailable = parseFlag("discord_available", o),
            friendsToys = parseFlag("friends_toys", o),
            friendsPain = parseFlag("friends_pain", o),
            linkToys = parseFlag("link_toys", o),
            linkPain = parseFlag("link_pain", o),
            puppyclickerToys = parseFlag("puppyclicker_toys", o),
            puppyclickerPain = parseFlag("puppyclicker_pain", o),
        )

        /** True only for a non-string JSON boolean `true`; anything else is false. */
        fun parseFlag(key: String, obj: JsonObject): Boolean =
            (obj[key] as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false

        /** A missing or empty level reads as "nothing". */
        fun parseLevel(key: String, obj: JsonObject): String = string(key, obj).orEmpty().ifEmpty { "nothing" }
    }
}
