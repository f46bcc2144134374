/*
 * Holds per-audience control grants (a level plus flags for friends, link, puppyclicker and
 * discord) and an optional pause time, built from a loosely typed JSON object. parse reads each
 * key with fallbacks, so a missing level becomes "nothing" and a missing or non-boolean flag
 * becomes false. levelFor and toysFor answer per audience, with toysFor gated on the level, and
 * anyToys combines the four audiences.
 */
package com.ixlaren.drop.online.control

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/**
 * The per-audience grants plus the pause, as read from a JSON mirror.
 */
data class ControlMirror(
    val friendsLevel: String,
    val friendsImages: Boolean,
    val friendsShots: Boolean,
    val friendsBackground: Boolean,
    val linkLevel: String,
    val linkImages: Boolean,
    val linkShots: Boolean,
    val linkBackground: Boolean,
    val puppyclickerLevel: String,
    val pausedUntil: Long?,
    val friendsToys: Boolean,
    val friendsPain: Boolean,
    val linkToys: Boolean,
    val linkPain: Boolean,
    val puppyclickerToys: Boolean,
    val puppyclickerPain: Boolean,
    val discordLevel: String,
    val discordToys: Boolean,
    val discordPain: Boolean,
) {
    /**
     * Unknown audience names fall to "nothing", which toysFor then treats as no access.
     */
    fun levelFor(audience: String): String = when (audience) {
        "friends" -> friendsLevel
        "link" -> linkLevel
        "discord" -> discordLevel
        "puppyclicker" -> puppyclickerLevel
        else -> "nothing"
    }

    /**
     * Toys count only when the audience's level is not "nothing"; for example, link_level
     * "nothing" with link_toys true still gives false.
     */
    fun toysFor(audience: String): Boolean = if (levelFor(audience) == "nothing") false else when (audience) {
        "friends" -> friendsToys
        "link" -> linkToys
        "discord" -> discordToys
        "puppyclicker" -> puppyclickerToys
        else -> false
    }

    /**
     * True if at least one of the four known audiences passes toysFor.
     */
    fun anyToys(): Boolean = listOf("friends", "link", "puppyclicker", "discord").any { toysFor(it) }

    companion object {
        /**
         * Returns null when the element is null or not a JSON object; an empty object still yields
         * a mirror with every level "nothing", every flag false and no pause.
         */
        fun parse(mirror: JsonElement?): ControlMirror? {
            val m = mirror as? JsonObject ?: return null
            // A flag counts only as a non-string JSON boolean; anything else reads as false.
            fun flag(k: String) = (m[k] as? JsonPrimitive)?.takeIf { it.isString.not() }?.booleanOrNull ?: false
            // pausedUntil keeps only positive values, so 0 or a negative number reads as not
            // paused.
            return ControlMirror(
                friendsLevel = m.string("friends_level") ?: "nothing",
                friendsImages = flag("friends_images"),
                friendsShots = flag("friends_shots"),
                friendsBackground = flag("friends_background"),
                linkLevel = m.string("link_level") ?: "nothing",
                linkImages = flag("link_images"),
                linkShots = flag("link_shots"),
                linkBackground = flag("link_background"),
                puppyclickerLevel = m.string("puppyclicker_level") ?: "nothing",
                pausedUntil = m.long("paused_until")?.takeIf { it > 0 },
                friendsToys = flag("friends_toys"),
                friendsPain = flag("friends_pain"),
                linkToys = flag("link_toys"),
                linkPain = flag("link_pain"),
                puppyclickerToys = flag("puppyclicker_toys"),
                puppyclickerPain = flag("puppyclicker_pain"),
                discordLevel = m.string("discord_level") ?: "nothing",
                discordToys = flag("discord_toys"),
                discordPain = flag("discord_pain"),
            )
        }
    }
}
