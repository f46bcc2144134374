package uniffi.drop_ffi

import java.nio.ByteBuffer

// Records and enums the converters name. Enum wire values are the ordinal plus one, so the order
// of the constants is the wire order.

data class FfiActiveInstance(var instance: ULong, var ruleId: String, var owner: String?) { companion object }

data class FfiColourProbe(
    var ruleId: String,
    var colour: String,
    var tolerance: Float,
    var minCoverage: Float,
    var zoneX: Float,
    var zoneY: Float,
    var zoneW: Float,
    var zoneH: Float,
) { companion object }

data class FfiDynamicsFrame(var poses: List<FfiDynamicsPose>, var settled: Boolean) { companion object }

data class FfiToyDevice(
    var key: String,
    var name: String,
    var kinds: List<FfiToyKind>,
    var battery: UByte?,
    var connected: Boolean,
    var via: FfiToyVia,
    var known: Boolean,
) { companion object }

data class FfiToyExclude(var key: String, var kind: FfiToyKind) { companion object }

data class FfiToyStatus(
    var connectorUp: Boolean,
    var scanning: Boolean,
    var searching: Boolean,
    var devices: List<FfiToyDevice>,
    var kinds: List<FfiKindStatus>,
    var error: String?,
) { companion object }

/** A tracked line moved by (dx, dy) since the last frame. */
data class FfiTrackMove(var track: ULong, var dx: Float, var dy: Float) { companion object }

sealed class FfiButtplugValue {
    data class Set(val percent: Float) : FfiButtplugValue()
    data class Adjust(val byPercent: Float) : FfiButtplugValue()
    object Stop : FfiButtplugValue()
}

sealed class FfiButtplugEndAction {
    object Inverse : FfiButtplugEndAction()
    object Stop : FfiButtplugEndAction()
    object Hold : FfiButtplugEndAction()
    data class Custom(val output: FfiButtplugOutput, val value: FfiButtplugValue) : FfiButtplugEndAction()
}

/** What one keystroke, entry or paste did: still typing, a mistake, one round done, all done. */
enum class FfiAnswerOutcome { TYPING, MISTAKE, ROUND, DONE }

enum class FfiButtplugOutput { VIBRATE, ROTATE, OSCILLATE, CONSTRICT, POSITION, LED, SPRAY, TEMPERATURE }

enum class FfiDynamicsPreset { PHYSICS, FLOAT, SHAKE }

enum class FfiShockKind { SHOCK, VIBRATE, SOUND, STOP }

enum class FfiScope { REGION, WHOLE_SCREEN }

/** After a mistake: OFF keeps the typed text, LINE clears the line, ALL starts every round over. */
enum class FfiRetry { OFF, LINE, ALL }

/** LINE asks one phrase (picked by the salt); TASK asks every phrase in turn. */
enum class FfiPhrasePick { LINE, TASK }

enum class FfiMoverSource { YOU, FRIEND, LINK, DISCORD, PUPPY_CLICKER }

enum class FfiToyKind { VIBRATE, THRUST, ROTATE, SQUEEZE }

enum class FfiToyVia { BLUETOOTH, SERIAL, DONGLE, INTIFACE, SIM }

object FfiConverterTypeFfiTrackMove : FfiConverterRustBuffer<FfiTrackMove> {
    override fun read(buf: ByteBuffer) = FfiTrackMove(FfiConverterULong.read(buf), FfiConverterFloat.read(buf), FfiConverterFloat.read(buf))
    override fun allocationSize(value: FfiTrackMove) = 16UL
    override fun write(value: FfiTrackMove, buf: ByteBuffer) {
        FfiConverterULong.write(value.track, buf)
        FfiConverterFloat.write(value.dx, buf)
        FfiConverterFloat.write(value.dy, buf)
    }
}

object FfiConverterTypeFfiToyVia : FfiConverterRustBuffer<FfiToyVia> {
    override fun read(buf: ByteBuffer) = try {
        FfiToyVia.values()[buf.getInt() - 1]
    } catch (e: IndexOutOfBoundsException) {
        throw RuntimeException("invalid enum value, something is very wrong!!", e)
    }
    override fun allocationSize(value: FfiToyVia) = 4UL
    override fun write(value: FfiToyVia, buf: ByteBuffer) { buf.putInt(value.ordinal + 1) }
}
