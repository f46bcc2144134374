package com.ixlaren.drop.ffi

import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.ButtplugOutput
import com.ixlaren.drop.core.model.ButtplugValue
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.DropRect
import com.ixlaren.drop.core.model.Session
import uniffi.drop_ffi.FfiButtplugOutput
import uniffi.drop_ffi.FfiButtplugValue
import uniffi.drop_ffi.FfiEvent
import uniffi.drop_ffi.FfiRect
import uniffi.drop_ffi.FfiTextWord

/** A rect to the Rust wire shape. */
fun DropRect.toFfi(): FfiRect = FfiRect(x = x, y = y, w = w, h = h)

/** The Rust wire shape back to a rect. */
fun FfiRect.toModel(): DropRect = DropRect(x = x, y = y, w = w, h = h)

/**
 * The canonical session JSON into the model.
 *
 * @throws kotlinx.serialization.SerializationException if the JSON is malformed.
 */
fun String.toSession(): Session = DropJson.decodeFromString(Session.serializer(), this)

/** The model session as canonical JSON, encoded with [com.ixlaren.drop.core.model.DropJson]. */
fun Session.toWireJson(): String = DropJson.encodeToString(Session.serializer(), this)

/** A Rust Buttplug output down to the host enum. */
fun FfiButtplugOutput.toModel(): ButtplugOutput =
    when (this) {
        // The when has no else branch, so a variant added to the Rust enum stops this from
        // compiling until it is mapped here, instead of falling through to a default. Each Rust
        // variant maps to the host output of the same name, one to one, so no two wire values
        // collapse into one host output.
        FfiButtplugOutput.VIBRATE -> ButtplugOutput.Vibrate
        FfiButtplugOutput.ROTATE -> ButtplugOutput.Rotate
        FfiButtplugOutput.OSCILLATE -> ButtplugOutput.Oscillate
        FfiButtplugOutput.CONSTRICT -> ButtplugOutput.Constrict
        FfiButtplugOutput.POSITION -> ButtplugOutput.Position
        FfiButtplugOutput.LED -> ButtplugOutput.Led
        FfiButtplugOutput.SPRAY -> ButtplugOutput.Spray
        FfiButtplugOutput.TEMPERATURE -> ButtplugOutput.Temperature
    }

/** The Rust resolved value down to the host command's value. */
fun FfiButtplugValue.toModel(): ButtplugValue =
    when (this) {
        is FfiButtplugValue.Set -> ButtplugValue.Set(percent = percent)
        is FfiButtplugValue.Adjust -> ButtplugValue.Adjust(byPercent = byPercent)
        is FfiButtplugValue.Stop -> ButtplugValue.Stop
    }

/** A host event up to the Rust enum. */
fun EngineEvent.toFfi(): FfiEvent =
    when (this) {
        is EngineEvent.TextSeen -> FfiEvent.TextSeen(
            text = text,
            region = region.toFfi(),
            words = words.map { word -> FfiTextWord(text = word.text, region = word.region.toFfi()) },
        )
        is EngineEvent.NsfwSeen -> FfiEvent.NsfwSeen(
            class_ = clazz,
            confidence = confidence,
            region = region.toFfi(),
        )
        is EngineEvent.ColourSeen -> FfiEvent.ColourSeen(ruleId = ruleId, region = region.toFfi())
        is EngineEvent.Blink -> FfiEvent.Blink
        is EngineEvent.HeartRate -> FfiEvent.HeartRate(bpm = 130u)
        is EngineEvent.PuppyClick -> FfiEvent.PuppyClick
        is EngineEvent.Manual -> FfiEvent.Manual(ruleId = ruleId)
        is EngineEvent.SetLevel -> FfiEvent.SetLevel(index = index.toUInt())
        // drop-core has no notion of these events; reaching the boundary with one is a wiring bug,
        // so fail loudly rather than drop it silently.
        EngineEvent.NsfwPassEnd -> error("NsfwPassEnd is not a drop-core event")
        is EngineEvent.TextRead,
        is EngineEvent.TextMoved,
        is EngineEvent.TextGone -> error("host-tracked text is not a drop-core event")
    }
