/*
 * Converts between the app's toy model types and the generated drop_ffi types. Config, kinds,
 * outputs and values go out to the engine, while kinds and movers come back. Each `when` has no
 * else branch, so a constant added on either side must be mapped here before the code compiles.
 */
package com.ixlaren.drop.toys

import com.ixlaren.drop.core.model.ButtplugOutput
import com.ixlaren.drop.core.model.ButtplugValue
import uniffi.drop_ffi.FfiButtplugOutput
import uniffi.drop_ffi.FfiButtplugValue
import uniffi.drop_ffi.FfiKnownToy
import uniffi.drop_ffi.FfiMover
import uniffi.drop_ffi.FfiMoverSource
import uniffi.drop_ffi.FfiToyConfig
import uniffi.drop_ffi.FfiToyConnector
import uniffi.drop_ffi.FfiToyKind

// FFI ⇄ model translation.

internal fun ToyEngineConfig.toFfi() = FfiToyConfig(
    when (val connector = connector) {
        ToyConnector.Builtin -> FfiToyConnector.Builtin
        // A "sim:<port>" address points at the engine's simulated toy on this machine.
        is ToyConnector.Intiface -> connector.url.removePrefix("sim:").toUShortOrNull()
            ?.let { FfiToyConnector.Sim(it) } ?: FfiToyConnector.Intiface(connector.url)
        ToyConnector.Off -> FfiToyConnector.Off
    },
    known.map { toy ->
        // Wire kinds that don't map to a ToyKind are skipped.
        FfiKnownToy(toy.key, toy.name, toy.kinds.mapNotNull { ToyKind.ofWire(it)?.toFfi() })
    },
    emptyList(),
)

/**
 * Inverse of ToyKind.toFfi below, so kinds round-trip one-to-one.
 */
internal fun FfiToyKind.toModel() = when (this) {
    FfiToyKind.VIBRATE -> ToyKind.Vibrate
    FfiToyKind.THRUST -> ToyKind.Thrust
    FfiToyKind.ROTATE -> ToyKind.Rotate
    FfiToyKind.SQUEEZE -> ToyKind.Squeeze
}

internal fun ToyKind.toFfi() = when (this) {
    ToyKind.Vibrate -> FfiToyKind.VIBRATE
    ToyKind.Thrust -> FfiToyKind.THRUST
    ToyKind.Rotate -> FfiToyKind.ROTATE
    ToyKind.Squeeze -> FfiToyKind.SQUEEZE
}

/**
 * Only the outgoing direction exists for outputs.
 */
internal fun ButtplugOutput.toFfi() = when (this) {
    ButtplugOutput.Vibrate -> FfiButtplugOutput.VIBRATE
    ButtplugOutput.Rotate -> FfiButtplugOutput.ROTATE
    ButtplugOutput.Oscillate -> FfiButtplugOutput.OSCILLATE
    ButtplugOutput.Constrict -> FfiButtplugOutput.CONSTRICT
    ButtplugOutput.Position -> FfiButtplugOutput.POSITION
    ButtplugOutput.Led -> FfiButtplugOutput.LED
    ButtplugOutput.Spray -> FfiButtplugOutput.SPRAY
    ButtplugOutput.Temperature -> FfiButtplugOutput.TEMPERATURE
}

/**
 * Id and name pass through as given, and only the source enum is translated.
 */
internal fun FfiMover.toModel() = ToyMover(
    id = id,
    name = name,
    source = when (source) {
        FfiMoverSource.YOU -> MoverSource.You
        FfiMoverSource.FRIEND -> MoverSource.Friend
        FfiMoverSource.LINK -> MoverSource.Link
        FfiMoverSource.DISCORD -> MoverSource.Discord
        FfiMoverSource.PUPPY_CLICKER -> MoverSource.PuppyClicker
    },
)

/**
 * Set and Adjust carry their percent fields across unchanged, while Stop has no payload.
 */
internal fun ButtplugValue.toFfi(): FfiButtplugValue = when (this) {
    is ButtplugValue.Set -> FfiButtplugValue.Set(percent)
    is ButtplugValue.Adjust -> FfiButtplugValue.Adjust(byPercent)
    ButtplugValue.Stop -> FfiButtplugValue.Stop
}
