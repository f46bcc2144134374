package com.ixlaren.drop.core.engine

import com.ixlaren.drop.core.model.DropRect

/** What the detectors saw, fed to the engine through FfiEngineBridge.onEvents. */
sealed interface EngineEvent {
    data class TextSeen(val text: String, val region: DropRect, val words: List<TextWord>, val glyphs: List<DropRect> = emptyList()) : EngineEvent

    data class NsfwSeen(val clazz: String, val confidence: Float, val region: DropRect) : EngineEvent

    data class ColourSeen(val ruleId: String, val region: DropRect) : EngineEvent

    data object Blink : EngineEvent

    class HeartRate : EngineEvent

    data object PuppyClick : EngineEvent

    data class Manual(val ruleId: String) : EngineEvent

    data class SetLevel(val index: Int) : EngineEvent

    /** One NSFW pass over the frame is over: classes it did not report count a miss. */
    data object NsfwPassEnd : EngineEvent

    /** Tracked lines read (or read again) this frame. */
    data class TextRead(val lines: List<TrackedLine>) : EngineEvent

    /** Tracked lines moved; [frameMs] is the frame the moves were measured on, [sinceMs] the one before. */
    data class TextMoved(val moves: List<TrackMove>, val frameMs: Long?, val sinceMs: Long?) : EngineEvent

    /** Tracked lines no longer on screen. */
    data class TextGone(val tracks: List<Long>) : EngineEvent
}

/** A line of text followed on screen under its track id. */
data class TrackedLine(val track: Long, val line: EngineEvent.TextSeen)
