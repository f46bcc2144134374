/*
 * Builds one native hub from the engine config and turns each status reading from FFI types into
 * the app's toy models. status() reads the hub once, then copies the connector, scan and search
 * flags, each device, each kind's numbers and the error text into a ToySnapshot. drop() hands this
 * engine to DropIfDeadJob and runs it.
 */
package com.ixlaren.drop.toys

import uniffi.drop_ffi.FfiToyVia
import uniffi.drop_ffi.ToyHub

/**
 * Wraps the native [ToyHub] and maps its status into the app's toy models.
 */
class FfiToyEngine(config: ToyEngineConfig) {
    /**
     * The hub is made once, when the engine is built, and the property is public, so other code
     * can call it directly.
     */
    val hub = ToyHub(config.toFfi())

    fun status(): ToySnapshot {
        // One reading feeds the whole snapshot, so every field comes from the same status call.
        val s = hub.status()
        return ToySnapshot(
            connectorUp = s.connectorUp,
            scanning = s.scanning,
            searching = s.searching,
            devices = s.devices.map { d ->
                ToyDevice(
                    key = d.key,
                    name = d.name,
                    kinds = d.kinds.map { it.toModel() },
                    battery = d.battery?.toInt(),
                    connected = d.connected,
                    via = when (d.via) {
                        // This when is used as a value, so it must be exhaustive: any new
                        // FfiToyVia case needs its own branch here.
                        FfiToyVia.BLUETOOTH -> ToyVia.Bluetooth
                        FfiToyVia.SERIAL -> ToyVia.Serial
                        FfiToyVia.DONGLE -> ToyVia.Dongle
                        FfiToyVia.INTIFACE -> ToyVia.Intiface
                        FfiToyVia.SIM -> ToyVia.Sim
                    },
                    known = d.known,
                )
            },
            kinds = s.kinds.map { k ->
                KindState(
                    kind = k.kind.toModel(),
                    toys = k.toys.toInt(),
                    level = k.level.toInt(),
                    live = k.live.toInt(),
                    floor = k.floor.toInt(),
                    last = k.last?.toModel(),
                    movers = k.movers.map { m -> m.toModel() },
                )
            },
            error = s.error,
        )
    }

    /** Shuts the hub down, ignoring any failure. */
    fun drop() = DropIfDeadJob(this).run()
}
