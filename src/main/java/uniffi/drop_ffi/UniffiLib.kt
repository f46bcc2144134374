/*
 * Declares the JNA binding surface for the native drop_ffi library and decides, once, which
 * implementation stands behind it. On first access to INSTANCE, the library is loaded under a
 * checking interface. The contract version and API checksums are then run against that handle, and
 * only after both return is the library loaded again under this full interface. Most entry points
 * take an object handle as a Pointer and end with a UniffiRustCallStatus that the callee fills
 * with the call's outcome. The entries are grouped per exported object (clone, free, constructor,
 * methods), then top-level functions, RustBuffer management and one future-polling set per return
 * type.
 */
package uniffi.drop_ffi

import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Pointer

/**
 * JNA binds each method to the exported symbol with exactly the same name, so a method's name,
 * parameter order and parameter widths must match the native signature. UniffiKotlinLib is
 * returned wherever a UniffiLib is expected, so a method added here will not compile until that
 * object implements it too.
 */
internal interface UniffiLib : Library {
        companion object {
            /**
             * Kotlin's default lazy is synchronized, so concurrent first callers wait for one
             * initialization. An exception thrown inside the block is not cached, so a failed
             * first access leaves INSTANCE unset and the next access runs the whole sequence
             * again.
             */
            internal val INSTANCE: UniffiLib by lazy {
                // Load once for the contract and checksum checks, then once more for the real bindings
                // With no native library present, the engine's Kotlin implementation answers instead.
                val lib = try {
                    // Only UnsatisfiedLinkError is caught here; any other error from loading or
                    // from the checks below propagates out of the lazy block to the caller.
                    Native.load<IntegrityCheckingUniffiLib>(findLibraryName("drop_ffi"), IntegrityCheckingUniffiLib::class.java)
                } catch (e: UnsatisfiedLinkError) {
                    // return@lazy leaves the lambda and skips both the checks and the second load.
                    // The fallback is then cached for the life of the process, so a native library
                    // that becomes loadable later is never picked up.
                    return@lazy UniffiKotlinLib
                }
                // Both checks run against the handle from the first load and must stay before the
                // second load, so the full bindings are built only after each check has returned
                // normally.
                uniffiCheckContractApiVersion(lib)
                uniffiCheckApiChecksums(lib)
                // Both loads use the same library name, so the bindings come from the library the
                // checks just ran against. JNA looks up each function when it is first invoked, so
                // a missing symbol surfaces at that call rather than here.
                Native.load<UniffiLib>(findLibraryName("drop_ffi"), UniffiLib::class.java)
            }

            // The Cleaner for the whole library
            internal val CLEANER: UniffiCleaner by lazy {
                // This is independent of INSTANCE and is created on its first access, even when
                // the Kotlin fallback is in use.
                UniffiCleaner.create()
            }
        }
        
    /**
     * Returns another pointer to the same answerbox. Each pointer obtained from this call or from
     * the constructor is released through the matching free.
     */
    fun uniffi_drop_ffi_fn_clone_answerbox(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    /**
     * Releases one answerbox pointer; the pointer must not be passed to any answerbox call
     * afterwards.
     */
    fun uniffi_drop_ffi_fn_free_answerbox(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * Text and list arguments cross as RustBuffer structs passed by value, while the scalars keep
     * their fixed widths: Long is 64 bits, Int is 32 bits and Byte is 8 bits. The returned Pointer
     * is the handle that every answerbox method takes first.
     */
    fun uniffi_drop_ffi_fn_constructor_answerbox_new(`text`: RustBuffer.ByValue,
    `delayMs`: Long,
    `times`: Int,
    `sensitiveFilter`: Byte,
    `knownMistakes`: RustBuffer.ByValue,
    `knownVariants`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    /**
     * The result is a 32-bit Int with nothing else to release, unlike the RustBuffer results of
     * the methods that follow.
     */
    fun uniffi_drop_ffi_fn_method_answerbox_done(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Int
    fun uniffi_drop_ffi_fn_method_answerbox_enter(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_answerbox_mistake_message(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_answerbox_paste(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_answerbox_phrase(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_answerbox_phrases(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Unlike the other answerbox methods, this one takes a buffer argument as well as returning
     * one. The returned RustBuffer belongs to the caller, who must hand it back through
     * ffi_drop_ffi_rustbuffer_free once it has been read.
     */
    fun uniffi_drop_ffi_fn_method_answerbox_set_text(`ptr`: Pointer,
    `text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_answerbox_times(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Int
    fun uniffi_drop_ffi_fn_method_answerbox_typed(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Same clone and free pairing as for answerbox, applied to dropengine handles.
     */
    fun uniffi_drop_ffi_fn_clone_dropengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    fun uniffi_drop_ffi_fn_free_dropengine(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * The engine is built from a single serialized configuration buffer and comes back as an
     * opaque handle.
     */
    fun uniffi_drop_ffi_fn_constructor_dropengine_new(`configJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    fun uniffi_drop_ffi_fn_method_dropengine_active_instances(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Returns Unit, so a failure can only be reported through uniffi_out_err.
     */
    fun uniffi_drop_ffi_fn_method_dropengine_audio_ended(`ptr`: Pointer,
    `instanceId`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_dropengine_colour_probes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_current_level(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Int
    /**
     * Many dropengine methods take screenTimeMs as a 64-bit Long placed just before the status
     * argument.
     */
    fun uniffi_drop_ffi_fn_method_dropengine_fire_on_start_rules(`ptr`: Pointer,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_fire_state(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_nsfw_cycle_end(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_on_creator_event(`ptr`: Pointer,
    `slotJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_on_event(`ptr`: Pointer,
    `protocolEventJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_on_owned_event(`ptr`: Pointer,
    `slotJson`: RustBuffer.ByValue,
    `ownedJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * This takes four buffers followed by the time, and they must be supplied in exactly this
     * order because JNA passes arguments by position.
     */
    fun uniffi_drop_ffi_fn_method_dropengine_on_text_seen_with_glyphs(`ptr`: Pointer,
    `text`: RustBuffer.ByValue,
    `glyphsJson`: RustBuffer.ByValue,
    `localesJson`: RustBuffer.ByValue,
    `region`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_pending_region_refreshes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_region_refreshes(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_release_unshown(`ptr`: Pointer,
    `textId`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_dropengine_render_started_text(`ptr`: Pointer,
    `textId`: Long,
    `text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_render_text(`ptr`: Pointer,
    `text`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_restart_actions(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Unit-returning setters such as this one report problems only through the status struct.
     */
    fun uniffi_drop_ffi_fn_method_dropengine_resume_level(`ptr`: Pointer,
    `level`: Int,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_dropengine_set_frame_size(`ptr`: Pointer,
    `width`: Int,
    `height`: Int,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_dropengine_set_nsfw_clear_after_misses(`ptr`: Pointer,
    `misses`: Int,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_dropengine_set_profile(`ptr`: Pointer,
    `profileJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * The time arrives split across three numbers. An Int holds up to 2,147,483,647, so a count of
     * nanoseconds under one second (at most 999,999,999) fits without overflow.
     */
    fun uniffi_drop_ffi_fn_method_dropengine_set_wall_time(`ptr`: Pointer,
    `unixSecs`: Long,
    `subsecNanos`: Int,
    `offsetSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_dropengine_stop_all(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_stop_instance(`ptr`: Pointer,
    `instanceId`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_stop_owned(`ptr`: Pointer,
    `ownedJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_stop_rule(`ptr`: Pointer,
    `stopTagJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_text_sources(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_text_tracks_ended(`ptr`: Pointer,
    `presentIdsJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_text_tracks_moved(`ptr`: Pointer,
    `tracksJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_text_tracks_read(`ptr`: Pointer,
    `tracksJson`: RustBuffer.ByValue,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_tick(`ptr`: Pointer,
    `screenTimeMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_dropengine_vars_text(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Same clone and free pairing, applied to textdynamicssimulator handles.
     */
    fun uniffi_drop_ffi_fn_clone_textdynamicssimulator(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    fun uniffi_drop_ffi_fn_free_textdynamicssimulator(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * The 32-bit Floats and the 64-bit seed must keep their widths; passing a Double or an Int in
     * their place would misalign the native arguments.
     */
    fun uniffi_drop_ffi_fn_constructor_textdynamicssimulator_new(`id`: RustBuffer.ByValue,
    `maxY`: Float,
    `fontSizePx`: Float,
    `jsonDimensions`: RustBuffer.ByValue,
    `seed`: Long,
    `videoW`: Float,
    `videoH`: Float,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    /**
     * dt is a 64-bit Long, and each call returns a fresh buffer that the caller owns.
     */
    fun uniffi_drop_ffi_fn_method_textdynamicssimulator_advance(`ptr`: Pointer,
    `dt`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * mode crosses as a single signed byte.
     */
    fun uniffi_drop_ffi_fn_method_textdynamicssimulator_set_floor(`ptr`: Pointer,
    `mode`: Byte,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * Same clone and free pairing, applied to toyhub handles.
     */
    fun uniffi_drop_ffi_fn_clone_toyhub(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    fun uniffi_drop_ffi_fn_free_toyhub(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_constructor_toyhub_new(`configJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Pointer
    /**
     * The result is a single Byte, not a buffer.
     */
    fun uniffi_drop_ffi_fn_method_toyhub_alive(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Byte
    /**
     * In this method peerId is a 64-bit Long and hasMap is a Byte. In connect, disconnect and
     * forget, peerId is a RustBuffer, and in end, hasMap is a RustBuffer, so the widths must
     * follow each signature separately.
     */
    fun uniffi_drop_ffi_fn_method_toyhub_apply(`ptr`: Pointer,
    `peerId`: Long,
    `scanJson`: RustBuffer.ByValue,
    `manifestJson`: RustBuffer.ByValue,
    `heightMap`: RustBuffer.ByValue,
    `hasMap`: Byte,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_clear_live(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_clear_live_by(`ptr`: Pointer,
    `source`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_clear_rules(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_connect(`ptr`: Pointer,
    `peerId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_disconnect(`ptr`: Pointer,
    `peerId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * nowUnixNanos is a 64-bit Long.
     */
    fun uniffi_drop_ffi_fn_method_toyhub_end(`ptr`: Pointer,
    `nowUnixNanos`: Long,
    `scanJson`: RustBuffer.ByValue,
    `heightMap`: RustBuffer.ByValue,
    `hasMap`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_forget(`ptr`: Pointer,
    `peerId`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_reconfigure(`ptr`: Pointer,
    `configJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_scan(`ptr`: Pointer,
    `scanning`: Byte,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * revision is an 8-bit signed Byte, so a value of 200 read as unsigned arrives here as -56.
     */
    fun uniffi_drop_ffi_fn_method_toyhub_set_live(`ptr`: Pointer,
    `kind`: RustBuffer.ByValue,
    `revision`: Byte,
    `texts`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_shutdown(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    fun uniffi_drop_ffi_fn_method_toyhub_status(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_method_toyhub_stop_all(`ptr`: Pointer,
    uniffi_out_err: UniffiRustCallStatus
    ): Unit
    /**
     * The session functions take no object pointer, so any session state the caller keeps has to
     * be passed in as sessionJson on every call.
     */
    fun uniffi_drop_ffi_fn_func_session_enable(`sessionJson`: RustBuffer.ByValue,
    `nowUnixSecs`: Long,
    `autoOffMs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * The result is a single Byte rather than a buffer.
     */
    fun uniffi_drop_ffi_fn_func_session_is_locked(`sessionJson`: RustBuffer.ByValue,
    `nowUnixSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): Byte
    fun uniffi_drop_ffi_fn_func_session_level_to_restore(`sessionJson`: RustBuffer.ByValue,
    `nowUnixSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_session_lock(`sessionJson`: RustBuffer.ByValue,
    `fileJson`: RustBuffer.ByValue,
    `nowUnixSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_session_note_level(`sessionJson`: RustBuffer.ByValue,
    `level`: Int,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_session_tick(`sessionJson`: RustBuffer.ByValue,
    `nowUnixSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_session_try_set_enabled(`sessionJson`: RustBuffer.ByValue,
    `requestedEnabled`: Byte,
    `nowUnixSecs`: Long,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_verify_creator_seal(`sealJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * The generators take only the status struct and return a buffer that the caller owns.
     */
    fun uniffi_drop_ffi_fn_func_friendcode_generate(
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_friendcode_normalize(`input`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_lan_code_generate(
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * These functions pair a condition buffer with a second buffer and return a result buffer.
     */
    fun uniffi_drop_ffi_fn_func_nsfw_fit(`conditionJson`: RustBuffer.ByValue,
    `targetsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_nsfw_map_class(`conditionJson`: RustBuffer.ByValue,
    `mapJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_nsfw_map_classes(`conditionJson`: RustBuffer.ByValue,
    `mapsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_nsfw_match_everything(`conditionJson`: RustBuffer.ByValue,
    `targetsJson`: RustBuffer.ByValue,
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    fun uniffi_drop_ffi_fn_func_pin_generate(
    uniffi_out_err: UniffiRustCallStatus
    ): RustBuffer.ByValue
    /**
     * Allocates a buffer of size bytes on the native side. Buffers obtained this way or returned
     * by other calls go back through ffi_drop_ffi_rustbuffer_free exactly once.
     */
    fun ffi_drop_ffi_rustbuffer_alloc(`size`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * The input is a ForeignBytes struct passed by value, and a RustBuffer comes back.
     */
    fun ffi_drop_ffi_rustbuffer_from_bytes(`bytes`: ForeignBytes.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_drop_ffi_rustbuffer_free(`buf`: RustBuffer.ByValue,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit
    /**
     * Takes the buffer by value and returns a buffer; callers continue with the returned value,
     * not the one they passed in.
     */
    fun ffi_drop_ffi_rustbuffer_reserve(`buf`: RustBuffer.ByValue,
    `additional`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    /**
     * For each return type, the UniFFI future protocol polls until the continuation callback
     * reports readiness, then calls complete once, then free. callbackData is handed back to the
     * callback so the caller can match it to its pending future.
     */
    fun ffi_drop_ffi_rust_future_poll_u8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    /**
     * Cancel and free take only the handle and no status struct.
     */
    fun ffi_drop_ffi_rust_future_cancel_u8(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_u8(`handle`: Long,
    ): Unit
    /**
     * A u8 result arrives as a signed Byte, so a native value of 200 reads as -56 until it is
     * reinterpreted as unsigned.
     */
    fun ffi_drop_ffi_rust_future_complete_u8(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Byte
    fun ffi_drop_ffi_rust_future_poll_i8(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_i8(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_i8(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_complete_i8(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Byte
    fun ffi_drop_ffi_rust_future_poll_u16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_u16(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_u16(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_complete_u16(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Short
    fun ffi_drop_ffi_rust_future_poll_i16(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_i16(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_i16(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_complete_i16(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Short
    fun ffi_drop_ffi_rust_future_poll_u32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_u32(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_u32(`handle`: Long,
    ): Unit
    /**
     * A u32 result arrives as an Int, so a native 3,000,000,000 reads as -1,294,967,296
     * (3,000,000,000 minus 4,294,967,296) until it is reinterpreted as unsigned.
     */
    fun ffi_drop_ffi_rust_future_complete_u32(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Int
    fun ffi_drop_ffi_rust_future_poll_i32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_i32(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_i32(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_complete_i32(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Int
    fun ffi_drop_ffi_rust_future_poll_u64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_u64(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_u64(`handle`: Long,
    ): Unit
    /**
     * The same rule holds at 64 bits: values above 9,223,372,036,854,775,807 come back as negative
     * Longs.
     */
    fun ffi_drop_ffi_rust_future_complete_u64(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Long
    fun ffi_drop_ffi_rust_future_poll_i64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_i64(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_i64(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_complete_i64(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Long
    fun ffi_drop_ffi_rust_future_poll_f32(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_f32(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_f32(`handle`: Long,
    ): Unit
    /**
     * Float and Double carry the f32 and f64 results without any reinterpretation.
     */
    fun ffi_drop_ffi_rust_future_complete_f32(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Float
    fun ffi_drop_ffi_rust_future_poll_f64(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_f64(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_f64(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_complete_f64(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Double
    fun ffi_drop_ffi_rust_future_poll_pointer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_pointer(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_pointer(`handle`: Long,
    ): Unit
    /**
     * The completed pointer is a new object handle that, like a constructor's result, is released
     * through that object's free.
     */
    fun ffi_drop_ffi_rust_future_complete_pointer(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Pointer
    fun ffi_drop_ffi_rust_future_poll_rust_buffer(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_rust_buffer(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_rust_buffer(`handle`: Long,
    ): Unit
    /**
     * The completed buffer belongs to the caller and goes back through
     * ffi_drop_ffi_rustbuffer_free once it has been read.
     */
    fun ffi_drop_ffi_rust_future_complete_rust_buffer(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): RustBuffer.ByValue
    fun ffi_drop_ffi_rust_future_poll_void(`handle`: Long,
    `callback`: UniffiRustFutureContinuationCallback,
    `callbackData`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_cancel_void(`handle`: Long,
    ): Unit
    fun ffi_drop_ffi_rust_future_free_void(`handle`: Long,
    ): Unit
    /**
     * Returns Unit, so for futures with no value the status struct is the only outcome of
     * completion.
     */
    fun ffi_drop_ffi_rust_future_complete_void(`handle`: Long,
    `uniffiOutErr`: UniffiRustCallStatus,
    ): Unit
}
