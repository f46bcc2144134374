package uniffi.drop_ffi

interface DropEngineInterface {
    fun tick(nowMillis: ULong): List<FfiAction>

    fun stopAll(): List<FfiAction>

    fun fireOnStartRules(nowMillis: ULong): List<FfiAction>

    fun onEvent(event: FfiEvent, nowMillis: ULong): List<FfiAction>

    fun onOwnedEvent(event: FfiEvent, ownerId: String, nowMillis: ULong): List<FfiAction>

    fun onCreatorEvent(event: FfiEvent, nowMillis: ULong): List<FfiAction>

    fun onTextSeenWithGlyphs(text: String, bounds: FfiRect, words: List<FfiTextWord>, glyphRects: List<FfiRect>, nowMillis: ULong): List<FfiAction>

    fun pendingRegionRefreshes(): List<ULong>

    fun regionRefreshes(): List<FfiRegionRefresh>

    fun textSources(): List<FfiTextSource>

    fun activeInstances(): List<FfiActiveInstance>

    fun nsfwCycleEnd(): List<FfiAction>

    fun setNsfwClearAfterMisses(misses: UInt)

    fun currentLevel(): UInt

    fun resumeLevel(index: UInt, nowMillis: ULong)

    fun renderText(template: String): String

    fun varsText(): Map<String, String>

    fun setWallTime(wallSeconds: Long, wallNanos: Int, nowMillis: ULong)

    fun setFrameSize(width: UInt, height: UInt)

    fun colourProbes(): List<FfiColourProbe>

    fun fireState(): FfiFireState

    fun audioEnded(instance: ULong)

    fun releaseUnshown(instance: ULong)

    fun renderStartedText(instance: ULong, template: String): String

    fun stopRule(rule: String): List<FfiAction>

    fun restartActions(): List<FfiAction>

    fun stopOwned(rule: String): List<FfiAction>

    fun stopInstance(instance: ULong): List<FfiAction>

    fun setProfile(profile: String, nowMillis: ULong): List<FfiAction>

    fun textTracksMoved(moves: List<FfiTrackMove>, nowMillis: ULong): List<FfiAction>

    fun textTracksEnded(ended: List<ULong>, nowMillis: ULong): List<FfiAction>

    fun textTracksRead(reads: List<FfiTextRead>, nowMillis: ULong): List<FfiAction>

    companion object
}
