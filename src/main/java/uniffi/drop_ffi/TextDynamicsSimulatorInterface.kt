package uniffi.drop_ffi

interface TextDynamicsSimulatorInterface {
    fun advance(nowMillis: ULong): FfiDynamicsFrame?

    fun setFloor(enabled: Boolean)

    companion object
}
