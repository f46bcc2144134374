package uniffi.drop_ffi

/**
 * Hub state behind ToyHub: configuration, devices, rule outputs per owner instance and live levels
 * per kind. Devices are a host: the Sim connector gives one simulated device with every kind;
 * Builtin and Intiface find none here.
 */
internal class KotlinToyHub(private var config: FfiToyConfig) : ToyHubInterface {
    private var alive = true
    private var scanning = false
    private val disconnectedKeys = mutableSetOf<String>()
    private val forgotten = mutableSetOf<String>()
    /** Rule outputs keyed by (instance, output), in percent. */
    private val rules = LinkedHashMap<Pair<ULong, FfiButtplugOutput>, Float>()
    private val live = mutableMapOf<FfiToyKind, UByte>()
    private val movers = mutableMapOf<FfiToyKind, MutableList<FfiMover>>()
    private val last = mutableMapOf<FfiToyKind, FfiMover>()

    private fun devices(): List<FfiToyDevice> = when (val c = config.connector) {
        is FfiToyConnector.Sim -> listOf("sim:${c.port}").map { key ->
            FfiToyDevice(key, "Simulated toy", FfiToyKind.values().toList(), 100u.toUByte(), key !in disconnectedKeys, FfiToyVia.INTIFACE,
                key !in forgotten && config.known.any { it.key == key })
        }
        else -> emptyList()
    }

    private fun kindOf(output: FfiButtplugOutput) = when (output) {
        FfiButtplugOutput.VIBRATE -> FfiToyKind.VIBRATE
        FfiButtplugOutput.OSCILLATE, FfiButtplugOutput.POSITION -> FfiToyKind.THRUST
        FfiButtplugOutput.ROTATE -> FfiToyKind.ROTATE
        FfiButtplugOutput.CONSTRICT -> FfiToyKind.SQUEEZE
        FfiButtplugOutput.LED, FfiButtplugOutput.SPRAY, FfiButtplugOutput.TEMPERATURE -> null
    }

    @Synchronized override fun apply(nowMillis: ULong, action: FfiButtplugOutput, value: FfiButtplugValue, ownerId: String?, takeControl: Boolean) {
        val key = nowMillis to action
        when (value) {
            is FfiButtplugValue.Set -> rules[key] = value.percent.coerceIn(0f, 100f)
            is FfiButtplugValue.Adjust -> rules[key] = ((rules[key] ?: 0f) + value.byPercent).coerceIn(0f, 100f)
            FfiButtplugValue.Stop -> rules.remove(key)
        }
    }

    /** Inverse and Stop withdraw the instance's output, Hold keeps it, Custom applies its own value. */
    @Synchronized override fun end(nowMillis: ULong, action: FfiButtplugOutput, end: FfiButtplugEndAction, ownerId: String?) {
        when (end) {
            FfiButtplugEndAction.Inverse, FfiButtplugEndAction.Stop -> rules.remove(nowMillis to action)
            FfiButtplugEndAction.Hold -> Unit
            is FfiButtplugEndAction.Custom -> { rules.remove(nowMillis to action); apply(nowMillis, end.output, end.value, ownerId, false) }
        }
    }

    @Synchronized override fun setLive(toyKind: FfiToyKind, percent: UByte, mover: FfiMover) {
        live[toyKind] = percent
        last[toyKind] = mover
        movers.getOrPut(toyKind) { mutableListOf() }.let { list -> if (list.none { it.id == mover.id }) list += mover }
    }

    @Synchronized override fun clearLive() { live.clear(); movers.clear(); last.clear() }

    @Synchronized override fun clearLiveBy(ownerId: String) {
        movers.values.forEach { list -> list.removeAll { it.id == ownerId } }
        for (kind in last.filterValues { it.id == ownerId }.keys) { live.remove(kind); last.remove(kind) }
    }

    @Synchronized override fun clearRules() = rules.clear()

    @Synchronized override fun stopAll() { clearRules(); clearLive() }

    @Synchronized override fun status(): FfiToyStatus {
        val devices = devices()
        val kinds = FfiToyKind.values().mapNotNull { kind ->
            val toys = devices.count { d -> kind in d.kinds && config.exclude.none { it.key == d.key && it.kind == kind } }
            if (toys == 0) return@mapNotNull null
            val floor = rules.filterKeys { kindOf(it.second) == kind }.values.maxOrNull()?.toInt() ?: 0
            val liveLevel = live[kind]?.toInt() ?: 0
            FfiKindStatus(kind, toys.toUByte(), maxOf(floor, liveLevel).toUByte(), liveLevel.toUByte(), floor.toUByte(), last[kind], movers[kind].orEmpty().toList())
        }
        val up = alive && config.connector is FfiToyConnector.Sim
        return FfiToyStatus(up, scanning, scanning && up, devices, kinds, null)
    }

    @Synchronized override fun scan(start: Boolean) { scanning = start }
    @Synchronized override fun connect(address: String) { disconnectedKeys.remove(address) }
    @Synchronized override fun disconnect(address: String) { disconnectedKeys.add(address) }
    @Synchronized override fun forget(address: String) { forgotten.add(address) }
    @Synchronized override fun reconfigure(config: FfiToyConfig) { this.config = config; forgotten.clear() }
    @Synchronized override fun alive() = alive
    @Synchronized override fun shutdown() { stopAll(); scanning = false; alive = false }
}
