/*
 * Wraps a native engine object held as a JNA Pointer and exposes its operations as Kotlin methods.
 * Each method borrows the pointer through callWithPointer, which raises a shared call counter,
 * passes a pointer cloned by uniffiClonePointer to the native function along with a fresh
 * UniffiRustCallStatus, and checks that status. The raw result is then lifted into Kotlin types
 * after the borrowed section has ended. The counter starts at 1 for the owner, and destroy or
 * close releases that share once. Whichever decrement reaches zero runs the cleanable, which frees
 * the native object through UniffiCleanAction, and any call after that throws
 * IllegalStateException.
 */
package uniffi.drop_ffi

import com.sun.jna.Pointer
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong

/**
 * Implements both Disposable and AutoCloseable, so it can be released through destroy or a Kotlin
 * use block. Both paths end in the same single decrement of callCounter.
 */
open class DropEngine: DropEngineInterface, Disposable, AutoCloseable {
    /**
     * Null only for instances built with the NoPointer constructor. Method calls never pass this
     * pointer directly: they pass a clone from uniffiClonePointer, and only UniffiCleanAction
     * frees this one.
     */
    val pointer: Pointer?
    val cleanable: UniffiCleaner.Cleanable
    /**
     * Makes sure the owner's share of callCounter is released once, even if destroy and close are
     * both called or are called from several threads.
     */
    private val wasDestroyed: AtomicBoolean = AtomicBoolean(false)
    /**
     * Counts the owner reference plus the calls in flight. An idle engine that has not been
     * destroyed sits at 1, and the count reaches 0 only after destroy and the last running call
     * have both decremented it.
     */
    private val callCounter: AtomicLong = AtomicLong(1)

    /**
     * Takes ownership of a native object that has already been created; the pointer is treated as
     * valid until the cleanable frees it.
     */
    constructor(pointer: Pointer) {
        this.pointer = pointer
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Creates an instance with no native object behind it.
     */
    @Suppress("VisibleForTests") constructor(noPointer: NoPointer) {
        this.pointer = null
        // Here pointer refers to the property that was just set to null, so the registered
        // action's run does nothing when cleaned.
        this.cleanable = UniffiLib.CLEANER.register(this, UniffiCleanAction(pointer))
    }

    /**
     * Builds the native object from a JSON profile string. The native constructor fills _status,
     * and uniffiCheckCallStatus with DropFfiException.ErrorHandler may throw inside the argument
     * to this(...), before the primary constructor runs. A failed creation therefore registers no
     * cleanable.
     */
    constructor(`profileJson`: kotlin.String) :
        this(
            UniffiRustCallStatus().let { _status ->
                val _pointer = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_constructor_dropengine_new(
                    FfiConverterString.lower(`profileJson`),
                    _status)
                uniffiCheckCallStatus(DropFfiException.ErrorHandler, _status)
                _pointer
            }
        )

    
/**
 * The list is lifted in the .let after callWithPointer has already given back its counter share,
 * so lifting does not keep the engine alive.
 */
override fun `activeInstances`(): List<FfiActiveInstance> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_active_instances(
        it,  _status)
        // Unlike the String constructor and setProfile, calls like this one check the status with
        // UniffiNullRustCallStatusErrorHandler rather than DropFfiException.ErrorHandler, so they
        // are not declared to throw DropFfiException.
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiActiveInstance.lift(it)
    }

    
/**
 * Unit-returning methods have no lift step; the expression body yields whatever the block returns
 * after the status check.
 */
override fun `audioEnded`(`instanceId`: ULong)
    =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        // instanceId goes through FfiConverterULong, the same converter used for every timestamp
        // in this class.
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_audio_ended(
        it, 
        FfiConverterULong.lower(`instanceId`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    

    
/**
 * Same shape as activeInstances; only the native function and the element converter differ.
 */
override fun `colourProbes`(): List<FfiColourProbe> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_colour_probes(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiColourProbe.lift(it)
    }

    
/**
 * The raw value is lifted through FfiConverterUInt, so Kotlin callers see an unsigned level, the
 * same type resumeLevel accepts.
 */
override fun `currentLevel`(): UInt =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_current_level(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterUInt.lift(it)
    }

    
    /**
     * Releases the owner's share of the count. If one call is in flight, the counter is at 2:
     * destroy takes it to 1, and that call's finally block takes it to 0 and runs clean. The
     * native object is therefore not freed under a running call.
     */
    override fun destroy() {
        // Only allow a single call to this method.
        if (this.wasDestroyed.compareAndSet(false, true)) {
            // This decrement always matches the initial count of 1 given at creation time.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Reached only when no calls are in flight. Later calls read 0 in callWithPointer
                // and throw.
                cleanable.clean()
            }
        }
    }

    /**
     * Synchronized on the instance, although destroy is already guarded by wasDestroyed; close
     * only delegates to it.
     */
    @Synchronized
    override fun close() {
        this.destroy()
    }

    /**
     * Every native method in this class runs inside this function. It is inline, so each block's
     * result is returned directly to the caller's .let.
     */
    internal inline fun <R> callWithPointer(block: (ptr: Pointer) -> R): R {
        // Check and increment the call counter, to keep the object alive.
        // This needs a compare-and-set retry loop in case of concurrent updates.
        do {
            // A zero here means destroy has run and the last call has finished, so the native
            // object may already have been freed.
            val c = this.callCounter.get()
            if (c == 0L) {
                throw IllegalStateException("${this::class.simpleName} object has already been destroyed")
            }
            // Refuses the call rather than incrementing past Long.MAX_VALUE, which would wrap the
            // count to a negative number.
            if (c == Long.MAX_VALUE) {
                throw IllegalStateException("${this::class.simpleName} call counter would overflow")
            }
        } while (! this.callCounter.compareAndSet(c, c + 1L))
        // Now we can safely do the method call without the pointer being freed concurrently.
        try {
            // The clone is taken only after the count has been raised, so the stored pointer
            // cannot be freed while it is being cloned.
            return block(this.uniffiClonePointer())
        } finally {
            // This decrement always matches the increment we performed above.
            if (this.callCounter.decrementAndGet() == 0L) {
                // Whichever side decrements last, this call or destroy, performs the cleanup.
                cleanable.clean()
            }
        }
    }

    // Holds only the pointer, not the engine itself, so the cleaner can run
    // once the engine is unreachable.
    class UniffiCleanAction(private val pointer: Pointer?) : Runnable  {
        /**
         * Does nothing when the pointer is null, as it is for NoPointer instances.
         */
        override fun run() {
            pointer?.let { ptr ->
                val status = UniffiRustCallStatus()
                // Frees the native object. A failing status is checked with the null error
                // handler, so a problem during free surfaces on whatever thread runs the action.
                UniffiLib.INSTANCE.uniffi_drop_ffi_fn_free_dropengine(ptr, status)
                uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, status)
            }
        }
    }

    
/**
 * Lowers a ULong timestamp and lifts the native reply as a list of FfiAction. Most methods below
 * share this result type and the FfiConverterSequenceTypeFfiAction converter.
 */
override fun `fireOnStartRules`(`timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_fire_on_start_rules(
        it, 
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Returns a single record lifted through FfiConverterTypeFfiFireState rather than a sequence.
 */
override fun `fireState`(): FfiFireState =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_fire_state(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterTypeFfiFireState.lift(it)
    }

    
/**
 * Needs no arguments beyond the cloned pointer; the resulting actions are lifted like those of the
 * other action-returning methods.
 */
override fun `nsfwCycleEnd`(): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_nsfw_cycle_end(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * The event record is lowered before the timestamp, matching the native function's parameter
 * order. Reordering the lower calls would pass mismatched values.
 */
override fun `onCreatorEvent`(`event`: FfiEvent, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_on_creator_event(
        it, 
        FfiConverterTypeFfiEvent.lower(`event`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Takes the same arguments, lowered the same way, as onCreatorEvent, but calls a different native
 * function.
 */
override fun `onEvent`(`event`: FfiEvent, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_on_event(
        it, 
        FfiConverterTypeFfiEvent.lower(`event`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Inserts a controlSessionId string between the event and the timestamp; stopOwned takes the same
 * kind of id.
 */
override fun `onOwnedEvent`(`event`: FfiEvent, `controlSessionId`: kotlin.String, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_on_owned_event(
        it, 
        FfiConverterTypeFfiEvent.lower(`event`),
        FfiConverterString.lower(`controlSessionId`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Lowers five arguments, including the words and glyphs lists, each through its own sequence
 * converter. All lowering happens inside the counted section, before the native call.
 */
override fun `onTextSeenWithGlyphs`(`text`: kotlin.String, `region`: FfiRect, `words`: List<FfiTextWord>, `glyphs`: List<FfiRect>, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_on_text_seen_with_glyphs(
        it, 
        FfiConverterString.lower(`text`),
        FfiConverterTypeFfiRect.lower(`region`),
        FfiConverterSequenceTypeFfiTextWord.lower(`words`),
        FfiConverterSequenceTypeFfiRect.lower(`glyphs`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Lifts bare ULong values through FfiConverterSequenceULong, the converter textTracksEnded uses to
 * lower its tracks list.
 */
override fun `pendingRegionRefreshes`(): List<ULong> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_pending_region_refreshes(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceULong.lift(it)
    }

    
/**
 * Returns FfiRegionRefresh records, whereas pendingRegionRefreshes returns only ULong values.
 */
override fun `regionRefreshes`(): List<FfiRegionRefresh> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_region_refreshes(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiRegionRefresh.lift(it)
    }

    
/**
 * Returns nothing. The instanceId is passed as a ULong, as in audioEnded and stopInstance.
 */
override fun `releaseUnshown`(`instanceId`: ULong)
    =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_release_unshown(
        it, 
        FfiConverterULong.lower(`instanceId`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    

    
/**
 * Both the template argument and the result go through FfiConverterString: lowered before the call
 * and lifted after it.
 */
override fun `renderStartedText`(`instanceId`: ULong, `template`: kotlin.String): String =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_render_started_text(
        it, 
        FfiConverterULong.lower(`instanceId`),
        FfiConverterString.lower(`template`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterString.lift(it)
    }

    
/**
 * Same as renderStartedText but without an instance id.
 */
override fun `renderText`(`template`: kotlin.String): String =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_render_text(
        it, 
        FfiConverterString.lower(`template`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterString.lift(it)
    }

    
/**
 * Takes no arguments and lifts the native reply as a list of actions.
 */
override fun `restartActions`(): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_restart_actions(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Takes a UInt level, the type currentLevel returns, together with the usual ULong timestamp.
 */
override fun `resumeLevel`(`level`: UInt, `timestamp`: ULong)
    =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_resume_level(
        it, 
        FfiConverterUInt.lower(`level`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    

    
/**
 * Width and height are each lowered as UInt, so negative sizes cannot be expressed from Kotlin.
 */
override fun `setFrameSize`(`width`: UInt, `height`: UInt)
    =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_set_frame_size(
        it, 
        FfiConverterUInt.lower(`width`),
        FfiConverterUInt.lower(`height`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    

    
/**
 * misses is a UInt that is lowered and passed straight through; nothing is returned.
 */
override fun `setNsfwClearAfterMisses`(`misses`: UInt)
    =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_set_nsfw_clear_after_misses(
        it, 
        FfiConverterUInt.lower(`misses`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    

    
    @Throws(DropFfiException::class)
override fun `setProfile`(`profileJson`: kotlin.String, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_set_profile(
        it, 
        FfiConverterString.lower(`profileJson`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(DropFfiException.ErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    } 

    
/**
 * wallSeconds and wallNanos use the signed Long and Int converters, while timestamp stays a ULong
 * as in the other methods.
 */
override fun `setWallTime`(`wallSeconds`: kotlin.Long, `wallNanos`: kotlin.Int, `timestamp`: ULong)
    =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_set_wall_time(
        it, 
        FfiConverterLong.lower(`wallSeconds`),
        FfiConverterInt.lower(`wallNanos`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
    }
    

    
/**
 * Takes no arguments and lifts the native reply as a list of actions.
 */
override fun `stopAll`(): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_stop_all(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Takes a single ULong instance id and returns the resulting actions.
 */
override fun `stopInstance`(`instanceId`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_stop_instance(
        it, 
        FfiConverterULong.lower(`instanceId`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Uses the same controlSessionId string that onOwnedEvent accepts.
 */
override fun `stopOwned`(`controlSessionId`: kotlin.String): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_stop_owned(
        it, 
        FfiConverterString.lower(`controlSessionId`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * ruleId is a String, unlike the ULong ids taken by stopInstance.
 */
override fun `stopRule`(`ruleId`: kotlin.String): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_stop_rule(
        it, 
        FfiConverterString.lower(`ruleId`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Lifts a list of FfiTextSource records; there are no arguments beyond the pointer.
 */
override fun `textSources`(): List<FfiTextSource> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_text_sources(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiTextSource.lift(it)
    }

    
/**
 * tracks is lowered as a sequence of ULong before the timestamp.
 */
override fun `textTracksEnded`(`tracks`: List<ULong>, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_text_tracks_ended(
        it, 
        FfiConverterSequenceULong.lower(`tracks`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Each FfiTrackMove is lowered through FfiConverterSequenceTypeFfiTrackMove as one list.
 */
override fun `textTracksMoved`(`moves`: List<FfiTrackMove>, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_text_tracks_moved(
        it, 
        FfiConverterSequenceTypeFfiTrackMove.lower(`moves`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * The reads list is lowered through its own sequence converter, followed by the timestamp.
 */
override fun `textTracksRead`(`reads`: List<FfiTextRead>, `timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_text_tracks_read(
        it, 
        FfiConverterSequenceTypeFfiTextRead.lower(`reads`),
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * This class has no timer of its own, so tick runs only when a caller invokes it with a timestamp.
 */
override fun `tick`(`timestamp`: ULong): List<FfiAction> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_tick(
        it, 
        FfiConverterULong.lower(`timestamp`),
        _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterSequenceTypeFfiAction.lift(it)
    }

    
/**
 * Reads pointer without touching callCounter, so a caller outside callWithPointer must itself make
 * sure the engine has not been destroyed. The !! throws NullPointerException on NoPointer
 * instances, so every method on such an instance fails here.
 */
fun `uniffiClonePointer`(): Pointer {
        val _status = UniffiRustCallStatus()
        val _pointer = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_clone_dropengine(
        pointer!!,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        return _pointer
    }

    
/**
 * Lifted through FfiConverterMapStringString into a Map from String to String.
 */
override fun `varsText`(): Map<kotlin.String, kotlin.String> =
    callWithPointer {
        val _status = UniffiRustCallStatus()
        val _result = UniffiLib.INSTANCE.uniffi_drop_ffi_fn_method_dropengine_vars_text(
        it,  _status)
        uniffiCheckCallStatus(UniffiNullRustCallStatusErrorHandler, _status)
        _result
    }
    .let {
        FfiConverterMapStringString.lift(it)
    }

    

    
    /**
     * Empty; it gives DropEngine.Companion as a target for extension functions.
     */
    companion object
    

}
