package uniffi.drop_ffi

interface ToyHubInterface {
    fun connect(address: String)

    fun disconnect(address: String)

    fun scan(start: Boolean)

    fun apply(nowMillis: ULong, action: FfiButtplugOutput, value: FfiButtplugValue, ownerId: String?, takeControl: Boolean)

    fun end(nowMillis: ULong, action: FfiButtplugOutput, end: FfiButtplugEndAction, ownerId: String?)

    fun stopAll()

    fun clearLive()

    fun clearRules()

    fun clearLiveBy(ownerId: String)

    fun setLive(toyKind: FfiToyKind, percent: UByte, mover: FfiMover)

    fun reconfigure(config: FfiToyConfig)

    fun status(): FfiToyStatus

    fun alive(): Boolean

    fun forget(address: String)

    fun shutdown()

    companion object
}
