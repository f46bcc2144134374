package com.ixlaren.drop.overlay

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Envelope
import kotlinx.serialization.json.JsonObject

/** What the engine asked an instance to show: the effect [name], its [style] knobs and [envelope]. */
class SpecWithEnvelope(val name: String, val style: JsonObject?, val envelope: Envelope)

/** The look an instance resolves to. */
class Dressing(val spec: EffectSpec)

/** Per-instance reveal state: when each revealed screen shutdown blocks again (elapsed realtime). */
internal class RevealDriver {
    val mValues = HashMap<Long, Long>()

    fun remove(id: Long) {
        mValues.remove(id)
    }
}
