/*
 * Each instance adapts a UI event value and forwards it to the wrapped function, with the integer
 * id picking the conversion. The conversions prefix strings, index lookup tables, wrap values in
 * JsonPrimitive, GuildPatch, Lifetime or Trigger, or parse seconds text into milliseconds. Id 1
 * returns the result of registering a dispose handler, and every other id returns Unit.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.online.control.GuildPatch
import com.ixlaren.drop.ui.control.ControlFormat
import com.ixlaren.drop.ui.profiles.LOCK_SWITCH_WIRE
import com.ixlaren.drop.ui.rules.editor.SPAN_LADDER
import kotlinx.serialization.json.JsonPrimitive
import kotlin.math.roundToInt

/** Value-changed handlers that convert the input and forward it to [function], selected by [classId]. */
@Suppress("UNCHECKED_CAST")
internal class MarketHomeLambda18(private val classId: Int, private val function: (Any?) -> Unit) : (Any?) -> Any? {
    override operator fun invoke(it: Any?): Any? {
        when (classId) {
            // The prefix "d:" is shared by ids 0, 10, 13 and 14, while id 11 uses "u:" and id 16
            // uses "cs:".
            0 -> function("d:${it as String}")
            // When the effect leaves composition, the function receives null.
            1 -> return (it as DisposableEffectScope).onDispose { function(null) }
            2 -> function((it as LayoutCoordinates).boundsInWindow())
            // The argument indexes LEVELS directly, so an index outside its range throws.
            3 -> function(ControlFormat.LEVELS[it as Int])
            4 -> function(GuildPatch(allowShades = it as Boolean))
            // Rounds to the nearest whole number but keeps a Float, e.g. 2.6f becomes 3.0f.
            5 -> function(JsonPrimitive((it as Float).roundToInt().toFloat()))
            6 -> function(JsonPrimitive(it as Boolean))
            7 -> function(JsonPrimitive(it as Float))
            8 -> function(JsonPrimitive(it as Float))
            // As with LEVELS, an out-of-range index throws.
            9 -> function(FX_SORTS[it as Int])
            10 -> function("d:${it as String}")
            11 -> function("u:${it as String}")
            12 -> function((it as PublishEntry).encodePublish())
            13 -> function("d:${it as String}")
            14 -> function("d:${it as String}")
            15 -> function((it as PublishEntry).encodePublish())
            16 -> function("cs:${it as String}")
            17 -> function(LOCK_SWITCH_WIRE[it as Int])
            // Seconds typed as text, forwarded as milliseconds.
            18 -> (it as String).trim().toDoubleOrNull()?.let { seconds -> function((seconds * 1000.0).toLong()) }
            19 -> function(Lifetime.For(it as Long))
            20 -> function(it as DoStep.OpenShock)
            21 -> function(it as DoStep.Buttplug)
            22 -> function(it as DoStep.DiscordShame)
            23 -> function(it as DoStep.SendNotification)
            // Empty text is dropped without calling the function, but whitespace-only text still
            // passes.
            24 -> (it as String).takeIf { s -> s.isNotEmpty() }?.let { s -> function(s) }
            // Seconds typed as text, forwarded as positive milliseconds or null.
            25 -> function((it as String).trim().toDoubleOrNull()?.let { s -> (s * 1000.0).toLong().takeIf { millis -> millis > 0 } })
            // The slider value is rounded to an index into SPAN_LADDER, e.g. 2.4f picks entry 2,
            // and that entry's first component becomes the lifetime.
            26 -> function(Lifetime.For(SPAN_LADDER[(it as Float).roundToInt()].first))
            // The text is cut to 48 characters before the blank check, and blank text becomes
            // null.
            27 -> function((it as String).take(48).ifBlank { null })
            // Same as the previous case, with a 160-character limit.
            28 -> function((it as String).take(160).ifBlank { null })
            else -> function(Trigger.Text(it as List<String>))
        }
        // For ids 18 and 24 the function may not have been called at all, when the text was not
        // numeric or was empty.
        return Unit
    }
}
