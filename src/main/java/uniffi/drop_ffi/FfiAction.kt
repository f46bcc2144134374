/*
 * Defines a closed set of action values, each an immutable data class carrying only the fields its
 * action needs, except StopAllAudio, which is a singleton object with no data. Because the class
 * is sealed, a when over FfiAction can cover every variant without an else branch, and adding a
 * variant makes each such exhaustive when fail to compile until it is handled.
 */
package uniffi.drop_ffi

sealed class FfiAction {
    /**
     * Each empty companion object lets other code attach extension functions to the variant's
     * companion without changing this class.
     */
    data class Flash(val bgHex: String, val word: String, val durationMs: ULong) : FfiAction() { companion object }
    data class SendNotification(val text: String, val to: List<String>, val push: Boolean) : FfiAction() { companion object }
    data class OpenShock(val kind: FfiShockKind, val intensity: UInt, val durationMs: ULong) : FfiAction() { companion object }
    /**
     * Unsigned instance and duration types rule out negative values, and a null device must be
     * handled separately from a named one.
     */
    data class Buttplug(val instance: ULong, val output: FfiButtplugOutput, val value: FfiButtplugValue, val force: Boolean, val device: String?) : FfiAction() { companion object }
    data class ButtplugEnd(val instance: ULong, val output: FfiButtplugOutput, val onEnd: FfiButtplugEndAction, val device: String?) : FfiAction() { companion object }
    data class VarChanged(val name: String, val text: String) : FfiAction() { companion object }
    data class LevelChanged(val index: UInt, val levelId: String) : FfiAction() { companion object }
    /**
     * The region, endsAtMs and style fields may be null, so consumers must handle their absence.
     */
    data class StartEffect(val instance: ULong, val effect: String, val scope: FfiScope, val region: FfiRect?, val envelope: FfiEnvelope, val endsAtMs: ULong?, val z: UInt, val creatorFire: Boolean, val style: String?) : FfiAction() { companion object }
    data class StopEffect(val instance: ULong, val decayMs: ULong) : FfiAction() { companion object }
    data class UpdateEffectRegion(val instance: ULong, val region: FfiRect) : FfiAction() { companion object }
    data class AdjustSystemVolume(val instance: ULong, val delta: Float) : FfiAction() { companion object }
    data class RestoreSystemVolume(val instance: ULong) : FfiAction() { companion object }
    data class PlayAudio(val asset: String, val looped: Boolean, val volume: Float, val play: ULong) : FfiAction() { companion object }
    data class StopAudio(val asset: String) : FfiAction() { companion object }
    /**
     * StopAllAudio has a single instance, so it is matched with is or == and carries no fields.
     */
    object StopAllAudio : FfiAction()
    data class ChasterAddTime(val seconds: UInt) : FfiAction() { companion object }

    companion object
}
