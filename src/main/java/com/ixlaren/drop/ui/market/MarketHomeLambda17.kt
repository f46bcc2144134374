/*
 * Each instance is a one-argument callback over a list captured at construction, and the integer
 * id decides how the argument and the list combine. Id 0 appends to the list, id 1 returns an
 * updated Session, and id 2 fills a JSON array builder. Id 3 returns a display label: if the name
 * matches an effect in the list, that effect's type is used instead, and unknown types fall back
 * to their underscores replaced by spaces, e.g. "foo_bar" becomes "foo bar". Every other id picks
 * a default effect name for an archetype. The element type the list holds depends on the id and is
 * cast unchecked, so a list of the wrong type fails only when its elements are read.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.core.model.effectNamed
import com.ixlaren.drop.online.control.ControlCatalog
import com.ixlaren.drop.online.control.EffectWireIds
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.rules.editor.Arch
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject

/** Callbacks working on the captured list, selected by [classId]. */
@Suppress("UNCHECKED_CAST")
internal class MarketHomeLambda17(private val `$host`: MutableList<Any?>, private val classId: Int) : (Any?) -> Any? {
    /**
     * The return type depends on the id: Unit for 0, Session for 1, the builder block's result for
     * 2, and a String for the rest.
     */
    override operator fun invoke(it: Any?): Any? {
        return when (classId) {
            0 -> {
                // The list is changed in place, so every holder of the same list sees the new
                // entry.
                `$host`.add(it as String)
                Unit
            }
            // Ends an external lock: clears its timing and records the charged ids as forfeited.
            1 -> (it as Session).run { copy(lock = if (lock is LockPolicy.UntilExternal) null else lock, externalKnownEnd = if (lock is LockPolicy.UntilExternal) null else externalKnownEnd, externalForfeitedIds = (externalForfeitedIds + (`$host` as List<String>)).distinct(), externalDisconnectedAt = if (lock is LockPolicy.UntilExternal) null else externalDisconnectedAt) }
            // Lists installed control effects that are not blocked as {id, name} objects.
            2 -> (it as JsonArrayBuilder).run {
                // Only the effects that ControlCatalog.installed returns for the list are
                // considered, and ids go out through EffectWireIds.toWire rather than as stored.
                ControlCatalog.installed(`$host` as List<DropEffectFile>).filter { effect -> effect.block == null }.forEach { effect ->
                    add(buildJsonObject {
                        put("id", JsonPrimitive(EffectWireIds.toWire(effect.id)))
                        put("name", JsonPrimitive(effect.name))
                    })
                }
            }
            // Human-readable label for an effect, resolved through its type when known.
            3 -> when (val name = (it as String).run { effectNamed(`$host` as List<DropEffectFile>)?.type ?: this }) {
                "type_to_unlock" -> "type to unlock"
                "hypno_spiral" -> "spiral"
                "hypno_vortex" -> "vortex"
                "image_overlay" -> "image overlay"
                "redacted_bar" -> "redaction bars"
                "hypno_pinwheel" -> "pinwheel"
                "screen_noise" -> "screen noise"
                "flash_card" -> "flash card"
                "locked" -> "a lock screen"
                "chromatic_aberration" -> "colour fringing"
                "scramble" -> "scrambling"
                "pixelate" -> "pixelation"
                "vhs" -> "VHS"
                "clear" -> "a clear screen"
                "double_vision" -> "double vision"
                "hypno_rings" -> "rings"
                "dvd_video" -> "DVD video"
                "censor_bar" -> "censor bars"
                "word_rain" -> "word rain"
                "video_overlay" -> "video overlay"
                "strobe_clear" -> "strobe"
                "tunnel_vision" -> "tunnel vision"
                "black_bar" -> "censor bars"
                "backlight" -> "dimmed screen"
                "mute_audio" -> "audio mute"
                else -> name.replace('_', ' ')
            }
            // Default effect name for an archetype; covers prefer pixelate.
            else -> {
                // The argument must be an Arch, or the cast throws.
                val arch = it as Arch
                // Cover needs effects flagged as censor, and every other archetype needs
                // non-censor ones; in both cases the effect must be installed and enabled.
                val candidates = (`$host` as List<PickableEffect>).filter { effect -> effect.installed && effect.enabled && effect.censor == (arch == Arch.Cover) }
                // Example: Cover with eligible [blur, pixelate] gives pixelate, and Cover with
                // only [blur] gives blur; for other archetypes the first eligible effect wins
                // whatever its name.
                val effect = (if (arch == Arch.Cover) candidates.firstOrNull { candidate -> candidate.name == "pixelate" } else null) ?: candidates.firstOrNull()
                // An empty string means no eligible effect was found.
                effect?.name ?: ""
            }
        }
    }
}
