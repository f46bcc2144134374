/*
 * Models a closed set of event kinds as a sealed class; each variant holds only its own payload,
 * so a when over FfiEvent can list every case without an else branch.
 */
package uniffi.drop_ffi

sealed class FfiEvent{
    data class TextSeen(val text: String, val region: FfiRect, val words: List<FfiTextWord>) : FfiEvent() {
        companion object
    }
    data class ColourSeen(val ruleId: String, val region: FfiRect) : FfiEvent() {
        companion object
    }
    /**
     * class is a Kotlin keyword, hence the property name class_.
     */
    data class NsfwSeen(val class_: String, val confidence: Float, val region: FfiRect) : FfiEvent() {
        companion object
    }
    
    data class SpeechHeard(val text: String) : FfiEvent() {
        companion object
    }
    data class AudioOutHeard(val text: String) : FfiEvent() {
        companion object
    }
    
    data class HeartRate(val bpm: UShort) : FfiEvent() {
        companion object
    }
    
    data class Gaze(val x: Float, val y: Float) : FfiEvent() {
        companion object
    }
    /**
     * Variants without a payload are singleton objects, so equality is identity.
     */
    object Blink : FfiEvent()
    
    object PuppyClick : FfiEvent()
    
    
    data class Manual(val ruleId: String) : FfiEvent() {
        companion object
    }
    
    data class SetLevel(val index: UInt) : FfiEvent() {
        companion object
    }

    companion object
}
