package uniffi.drop_ffi

import com.sun.jna.Memory
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap

/**
 * The engine's Kotlin implementation, handed out by [UniffiLib.INSTANCE] when no native drop_ffi
 * library is present. Arguments are lifted and results lowered through the same FfiConverter
 * objects the bindings use; objects cross as pointer handles, buffers as JNA memory.
 */
internal object UniffiKotlinLib : UniffiLib {
    private val objects = ConcurrentHashMap<Long, Any>()
    private val buffers = ConcurrentHashMap<Long, Memory>()
    private val nextHandle = java.util.concurrent.atomic.AtomicLong(1)

    // Handles are never dereferenced; a clone is the same handle, and free drops it.
    private fun handle(obj: Any): Pointer = Pointer(nextHandle.getAndIncrement() shl 4).also { objects[Pointer.nativeValue(it)] = obj }
    private inline fun <reified T> obj(ptr: Pointer): T = objects.getValue(Pointer.nativeValue(ptr)) as T
    private fun engine(ptr: Pointer) = obj<KotlinDropEngine>(ptr)
    private fun hub(ptr: Pointer) = obj<KotlinToyHub>(ptr)
    private fun box(ptr: Pointer) = obj<KotlinAnswerBox>(ptr)
    private fun sim(ptr: Pointer) = obj<KotlinTextDynamics>(ptr)

    /** Runs [block], reporting a DropFfiException as CALL_ERROR and anything else as a panic. */
    private inline fun <T> call(status: UniffiRustCallStatus, empty: T, block: () -> T): T = try {
        block()
    } catch (e: DropFfiException) {
        status.code = UniffiRustCallStatus.UNIFFI_CALL_ERROR
        status.error_buf = FfiConverterTypeDropFfiError.lower(e)
        empty
    } catch (e: Exception) {
        status.code = UniffiRustCallStatus.UNIFFI_CALL_UNEXPECTED_ERROR
        status.error_buf = FfiConverterString.lower(e.toString())
        empty
    }

    private inline fun rb(status: UniffiRustCallStatus, block: () -> RustBuffer.ByValue) = call(status, RustBuffer.ByValue(), block)
    private inline fun unit(status: UniffiRustCallStatus, block: () -> Unit) = call(status, Unit, block)
    private inline fun ptr(status: UniffiRustCallStatus, block: () -> Pointer) = call(status, Pointer(0), block)
    private fun actions(list: List<FfiAction>) = FfiConverterSequenceTypeFfiAction.lower(list)
    private fun str(buf: RustBuffer.ByValue) = FfiConverterString.lift(buf)
    private fun unsupported(): Nothing = throw UnsupportedOperationException("drop_ffi exports no async functions")

    // Buffers

    override fun ffi_drop_ffi_rustbuffer_alloc(size: Long, uniffiOutErr: UniffiRustCallStatus): RustBuffer.ByValue {
        // Like the library's alloc, len starts equal to the requested size.
        val mem = Memory(maxOf(size, 1L)).also { it.clear() }
        buffers[Pointer.nativeValue(mem)] = mem
        return RustBuffer.ByValue().apply { capacity = size; len = size; data = mem }
    }

    override fun ffi_drop_ffi_rustbuffer_from_bytes(bytes: ForeignBytes.ByValue, uniffiOutErr: UniffiRustCallStatus): RustBuffer.ByValue =
        ffi_drop_ffi_rustbuffer_alloc(bytes.len.toLong(), uniffiOutErr).also { rb ->
            if (bytes.len > 0) rb.data!!.write(0, bytes.data!!.getByteArray(0, bytes.len), 0, bytes.len)
        }

    override fun ffi_drop_ffi_rustbuffer_free(buf: RustBuffer.ByValue, uniffiOutErr: UniffiRustCallStatus) {
        buf.data?.let { buffers.remove(Pointer.nativeValue(it))?.close() }
    }

    override fun ffi_drop_ffi_rustbuffer_reserve(buf: RustBuffer.ByValue, additional: Long, uniffiOutErr: UniffiRustCallStatus): RustBuffer.ByValue {
        val grown = ffi_drop_ffi_rustbuffer_alloc(buf.capacity + additional, uniffiOutErr)
        if (buf.len > 0) grown.data!!.write(0, buf.data!!.getByteArray(0, buf.len.toInt()), 0, buf.len.toInt())
        grown.len = buf.len
        ffi_drop_ffi_rustbuffer_free(buf, uniffiOutErr)
        return grown
    }

    // AnswerBox

    override fun uniffi_drop_ffi_fn_clone_answerbox(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = ptr
    override fun uniffi_drop_ffi_fn_free_answerbox(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) { objects.remove(Pointer.nativeValue(ptr)) }
    override fun uniffi_drop_ffi_fn_constructor_answerbox_new(text: RustBuffer.ByValue, delayMs: Long, times: Int, sensitiveFilter: Byte, knownMistakes: RustBuffer.ByValue, knownVariants: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) =
        ptr(uniffi_out_err) {
            handle(KotlinAnswerBox(
                FfiConverterSequenceString.lift(text), FfiConverterULong.lift(delayMs), FfiConverterUInt.lift(times),
                FfiConverterBoolean.lift(sensitiveFilter), FfiConverterTypeFfiRetry.lift(knownMistakes), FfiConverterTypeFfiPhrasePick.lift(knownVariants),
            ))
        }
    override fun uniffi_drop_ffi_fn_method_answerbox_done(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = call(uniffi_out_err, 0) { box(ptr).done().toInt() }
    override fun uniffi_drop_ffi_fn_method_answerbox_enter(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterTypeFfiAnswerOutcome.lower(box(ptr).enter()) }
    override fun uniffi_drop_ffi_fn_method_answerbox_mistake_message(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterOptionalString.lower(box(ptr).mistakeMessage()) }
    override fun uniffi_drop_ffi_fn_method_answerbox_paste(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterTypeFfiAnswerOutcome.lower(box(ptr).paste()) }
    override fun uniffi_drop_ffi_fn_method_answerbox_phrase(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterString.lower(box(ptr).phrase()) }
    override fun uniffi_drop_ffi_fn_method_answerbox_phrases(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterSequenceString.lower(box(ptr).phrases()) }
    override fun uniffi_drop_ffi_fn_method_answerbox_set_text(ptr: Pointer, text: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterTypeFfiAnswerOutcome.lower(box(ptr).setText(str(text))) }
    override fun uniffi_drop_ffi_fn_method_answerbox_times(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = call(uniffi_out_err, 0) { box(ptr).times().toInt() }
    override fun uniffi_drop_ffi_fn_method_answerbox_typed(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterString.lower(box(ptr).typed()) }

    // DropEngine

    override fun uniffi_drop_ffi_fn_clone_dropengine(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = ptr
    override fun uniffi_drop_ffi_fn_free_dropengine(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) { objects.remove(Pointer.nativeValue(ptr)) }
    override fun uniffi_drop_ffi_fn_constructor_dropengine_new(configJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) =
        ptr(uniffi_out_err) { handle(KotlinDropEngine(str(configJson))) }
    override fun uniffi_drop_ffi_fn_method_dropengine_active_instances(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterSequenceTypeFfiActiveInstance.lower(engine(ptr).activeInstances()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_audio_ended(ptr: Pointer, instanceId: Long, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { engine(ptr).audioEnded(instanceId.toULong()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_colour_probes(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterSequenceTypeFfiColourProbe.lower(engine(ptr).colourProbes()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_current_level(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = call(uniffi_out_err, 0) { engine(ptr).currentLevel().toInt() }
    override fun uniffi_drop_ffi_fn_method_dropengine_fire_on_start_rules(ptr: Pointer, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).fireOnStartRules(screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_fire_state(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterTypeFfiFireState.lower(engine(ptr).fireState()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_nsfw_cycle_end(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).nsfwCycleEnd()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_on_creator_event(ptr: Pointer, slotJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).onCreatorEvent(FfiConverterTypeFfiEvent.lift(slotJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_on_event(ptr: Pointer, protocolEventJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).onEvent(FfiConverterTypeFfiEvent.lift(protocolEventJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_on_owned_event(ptr: Pointer, slotJson: RustBuffer.ByValue, ownedJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).onOwnedEvent(FfiConverterTypeFfiEvent.lift(slotJson), str(ownedJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_on_text_seen_with_glyphs(ptr: Pointer, text: RustBuffer.ByValue, glyphsJson: RustBuffer.ByValue, localesJson: RustBuffer.ByValue, region: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) {
            // In the bindings' order: text, region, words, glyphs.
            actions(engine(ptr).onTextSeenWithGlyphs(
                str(text), FfiConverterTypeFfiRect.lift(glyphsJson), FfiConverterSequenceTypeFfiTextWord.lift(localesJson),
                FfiConverterSequenceTypeFfiRect.lift(region), screenTimeMs.toULong(),
            ))
        }
    override fun uniffi_drop_ffi_fn_method_dropengine_pending_region_refreshes(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterSequenceULong.lower(engine(ptr).pendingRegionRefreshes()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_region_refreshes(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterSequenceTypeFfiRegionRefresh.lower(engine(ptr).regionRefreshes()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_release_unshown(ptr: Pointer, textId: Long, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { engine(ptr).releaseUnshown(textId.toULong()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_render_started_text(ptr: Pointer, textId: Long, text: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterString.lower(engine(ptr).renderStartedText(textId.toULong(), str(text))) }
    override fun uniffi_drop_ffi_fn_method_dropengine_render_text(ptr: Pointer, text: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterString.lower(engine(ptr).renderText(str(text))) }
    override fun uniffi_drop_ffi_fn_method_dropengine_restart_actions(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).restartActions()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_resume_level(ptr: Pointer, level: Int, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { engine(ptr).resumeLevel(level.toUInt(), screenTimeMs.toULong()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_set_frame_size(ptr: Pointer, width: Int, height: Int, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { engine(ptr).setFrameSize(width.toUInt(), height.toUInt()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_set_nsfw_clear_after_misses(ptr: Pointer, misses: Int, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { engine(ptr).setNsfwClearAfterMisses(misses.toUInt()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_set_profile(ptr: Pointer, profileJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).setProfile(str(profileJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_set_wall_time(ptr: Pointer, unixSecs: Long, subsecNanos: Int, offsetSecs: Long, uniffi_out_err: UniffiRustCallStatus) =
        unit(uniffi_out_err) { engine(ptr).setWallTime(unixSecs, subsecNanos, offsetSecs.toULong()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_stop_all(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).stopAll()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_stop_instance(ptr: Pointer, instanceId: Long, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).stopInstance(instanceId.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_stop_owned(ptr: Pointer, ownedJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).stopOwned(str(ownedJson))) }
    override fun uniffi_drop_ffi_fn_method_dropengine_stop_rule(ptr: Pointer, stopTagJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).stopRule(str(stopTagJson))) }
    override fun uniffi_drop_ffi_fn_method_dropengine_text_sources(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterSequenceTypeFfiTextSource.lower(engine(ptr).textSources()) }
    override fun uniffi_drop_ffi_fn_method_dropengine_text_tracks_ended(ptr: Pointer, presentIdsJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).textTracksEnded(FfiConverterSequenceULong.lift(presentIdsJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_text_tracks_moved(ptr: Pointer, tracksJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).textTracksMoved(FfiConverterSequenceTypeFfiTrackMove.lift(tracksJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_text_tracks_read(ptr: Pointer, tracksJson: RustBuffer.ByValue, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { actions(engine(ptr).textTracksRead(FfiConverterSequenceTypeFfiTextRead.lift(tracksJson), screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_tick(ptr: Pointer, screenTimeMs: Long, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { actions(engine(ptr).tick(screenTimeMs.toULong())) }
    override fun uniffi_drop_ffi_fn_method_dropengine_vars_text(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterMapStringString.lower(engine(ptr).varsText()) }

    // TextDynamicsSimulator

    override fun uniffi_drop_ffi_fn_clone_textdynamicssimulator(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = ptr
    override fun uniffi_drop_ffi_fn_free_textdynamicssimulator(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) { objects.remove(Pointer.nativeValue(ptr)) }
    override fun uniffi_drop_ffi_fn_constructor_textdynamicssimulator_new(id: RustBuffer.ByValue, maxY: Float, fontSizePx: Float, jsonDimensions: RustBuffer.ByValue, seed: Long, videoW: Float, videoH: Float, uniffi_out_err: UniffiRustCallStatus) =
        ptr(uniffi_out_err) {
            handle(KotlinTextDynamics(FfiConverterTypeFfiDynamicsPreset.lift(id), maxY, fontSizePx, FfiConverterSequenceTypeFfiRect.lift(jsonDimensions), seed.toULong(), videoW, videoH))
        }
    override fun uniffi_drop_ffi_fn_method_textdynamicssimulator_advance(ptr: Pointer, dt: Long, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterOptionalTypeFfiDynamicsFrame.lower(sim(ptr).advance(dt.toULong())) }
    override fun uniffi_drop_ffi_fn_method_textdynamicssimulator_set_floor(ptr: Pointer, mode: Byte, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { sim(ptr).setFloor(FfiConverterBoolean.lift(mode)) }

    // ToyHub

    override fun uniffi_drop_ffi_fn_clone_toyhub(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = ptr
    override fun uniffi_drop_ffi_fn_free_toyhub(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) { objects.remove(Pointer.nativeValue(ptr)) }
    override fun uniffi_drop_ffi_fn_constructor_toyhub_new(configJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = ptr(uniffi_out_err) { handle(KotlinToyHub(FfiConverterTypeFfiToyConfig.lift(configJson))) }
    override fun uniffi_drop_ffi_fn_method_toyhub_alive(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = call(uniffi_out_err, 0.toByte()) { FfiConverterBoolean.lower(hub(ptr).alive()) }
    override fun uniffi_drop_ffi_fn_method_toyhub_apply(ptr: Pointer, peerId: Long, scanJson: RustBuffer.ByValue, manifestJson: RustBuffer.ByValue, heightMap: RustBuffer.ByValue, hasMap: Byte, uniffi_out_err: UniffiRustCallStatus) =
        unit(uniffi_out_err) {
            hub(ptr).apply(peerId.toULong(), FfiConverterTypeFfiButtplugOutput.lift(scanJson), FfiConverterTypeFfiButtplugValue.lift(manifestJson), FfiConverterOptionalString.lift(heightMap), FfiConverterBoolean.lift(hasMap))
        }
    override fun uniffi_drop_ffi_fn_method_toyhub_clear_live(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).clearLive() }
    override fun uniffi_drop_ffi_fn_method_toyhub_clear_live_by(ptr: Pointer, source: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).clearLiveBy(str(source)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_clear_rules(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).clearRules() }
    override fun uniffi_drop_ffi_fn_method_toyhub_connect(ptr: Pointer, peerId: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).connect(str(peerId)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_disconnect(ptr: Pointer, peerId: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).disconnect(str(peerId)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_end(ptr: Pointer, nowUnixNanos: Long, scanJson: RustBuffer.ByValue, heightMap: RustBuffer.ByValue, hasMap: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) =
        unit(uniffi_out_err) {
            hub(ptr).end(nowUnixNanos.toULong(), FfiConverterTypeFfiButtplugOutput.lift(scanJson), FfiConverterTypeFfiButtplugEndAction.lift(heightMap), FfiConverterOptionalString.lift(hasMap))
        }
    override fun uniffi_drop_ffi_fn_method_toyhub_forget(ptr: Pointer, peerId: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).forget(str(peerId)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_reconfigure(ptr: Pointer, configJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).reconfigure(FfiConverterTypeFfiToyConfig.lift(configJson)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_scan(ptr: Pointer, scanning: Byte, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).scan(FfiConverterBoolean.lift(scanning)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_set_live(ptr: Pointer, kind: RustBuffer.ByValue, revision: Byte, texts: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) =
        unit(uniffi_out_err) { hub(ptr).setLive(FfiConverterTypeFfiToyKind.lift(kind), revision.toUByte(), FfiConverterTypeFfiMover.lift(texts)) }
    override fun uniffi_drop_ffi_fn_method_toyhub_shutdown(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).shutdown() }
    override fun uniffi_drop_ffi_fn_method_toyhub_status(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { FfiConverterTypeFfiToyStatus.lower(hub(ptr).status()) }
    override fun uniffi_drop_ffi_fn_method_toyhub_stop_all(ptr: Pointer, uniffi_out_err: UniffiRustCallStatus) = unit(uniffi_out_err) { hub(ptr).stopAll() }

    // Session functions: the session crosses as JSON on every call.

    override fun uniffi_drop_ffi_fn_func_session_enable(sessionJson: RustBuffer.ByValue, nowUnixSecs: Long, autoOffMs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterString.lower(SessionRules.enable(str(sessionJson), nowUnixSecs, autoOffMs.toULong())) }
    override fun uniffi_drop_ffi_fn_func_session_is_locked(sessionJson: RustBuffer.ByValue, nowUnixSecs: Long, uniffi_out_err: UniffiRustCallStatus) =
        call(uniffi_out_err, 0.toByte()) { FfiConverterBoolean.lower(SessionRules.isLocked(str(sessionJson), nowUnixSecs.toULong())) }
    override fun uniffi_drop_ffi_fn_func_session_level_to_restore(sessionJson: RustBuffer.ByValue, nowUnixSecs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterOptionalUInt.lower(SessionRules.levelToRestore(str(sessionJson), nowUnixSecs.toULong())) }
    override fun uniffi_drop_ffi_fn_func_session_lock(sessionJson: RustBuffer.ByValue, fileJson: RustBuffer.ByValue, nowUnixSecs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterString.lower(SessionRules.lock(str(sessionJson), str(fileJson), nowUnixSecs.toULong())) }
    override fun uniffi_drop_ffi_fn_func_session_note_level(sessionJson: RustBuffer.ByValue, level: Int, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterString.lower(SessionRules.noteLevel(str(sessionJson), level.toUInt())) }
    override fun uniffi_drop_ffi_fn_func_session_tick(sessionJson: RustBuffer.ByValue, nowUnixSecs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterTypeSessionTickResult.lower(SessionRules.tick(str(sessionJson), nowUnixSecs.toULong())) }
    override fun uniffi_drop_ffi_fn_func_session_try_set_enabled(sessionJson: RustBuffer.ByValue, requestedEnabled: Byte, nowUnixSecs: Long, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) { FfiConverterString.lower(SessionRules.trySetEnabled(str(sessionJson), FfiConverterBoolean.lift(requestedEnabled), nowUnixSecs.toULong())) }
    override fun uniffi_drop_ffi_fn_func_verify_creator_seal(sealJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) =
        rb(uniffi_out_err) {
            // No creator's public key ships with this build, so no seal verifies: the unlock stays closed.
            str(sealJson)
            FfiConverterOptionalTypeFfiSealInfo.lower(null)
        }
    override fun uniffi_drop_ffi_fn_func_friendcode_generate(uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_friendcode_normalize(input: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_lan_code_generate(uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_nsfw_fit(conditionJson: RustBuffer.ByValue, targetsJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_nsfw_map_class(conditionJson: RustBuffer.ByValue, mapJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_nsfw_map_classes(conditionJson: RustBuffer.ByValue, mapsJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_nsfw_match_everything(conditionJson: RustBuffer.ByValue, targetsJson: RustBuffer.ByValue, uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }
    override fun uniffi_drop_ffi_fn_func_pin_generate(uniffi_out_err: UniffiRustCallStatus) = rb(uniffi_out_err) { unsupported() }

    // Futures: drop_ffi exports no async functions, so nothing reaches these.

    override fun ffi_drop_ffi_rust_future_poll_u8(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_u8(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_u8(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_u8(handle: Long, uniffiOutErr: UniffiRustCallStatus): Byte = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_i8(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_i8(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_i8(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_i8(handle: Long, uniffiOutErr: UniffiRustCallStatus): Byte = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_u16(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_u16(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_u16(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_u16(handle: Long, uniffiOutErr: UniffiRustCallStatus): Short = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_i16(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_i16(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_i16(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_i16(handle: Long, uniffiOutErr: UniffiRustCallStatus): Short = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_u32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_u32(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_u32(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_u32(handle: Long, uniffiOutErr: UniffiRustCallStatus): Int = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_i32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_i32(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_i32(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_i32(handle: Long, uniffiOutErr: UniffiRustCallStatus): Int = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_u64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_u64(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_u64(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_u64(handle: Long, uniffiOutErr: UniffiRustCallStatus): Long = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_i64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_i64(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_i64(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_i64(handle: Long, uniffiOutErr: UniffiRustCallStatus): Long = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_f32(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_f32(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_f32(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_f32(handle: Long, uniffiOutErr: UniffiRustCallStatus): Float = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_f64(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_f64(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_f64(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_f64(handle: Long, uniffiOutErr: UniffiRustCallStatus): Double = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_pointer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_pointer(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_pointer(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_pointer(handle: Long, uniffiOutErr: UniffiRustCallStatus): Pointer = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_rust_buffer(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_rust_buffer(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_rust_buffer(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_rust_buffer(handle: Long, uniffiOutErr: UniffiRustCallStatus): RustBuffer.ByValue = unsupported()
    override fun ffi_drop_ffi_rust_future_poll_void(handle: Long, callback: UniffiRustFutureContinuationCallback, callbackData: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_cancel_void(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_free_void(handle: Long): Unit = unsupported()
    override fun ffi_drop_ffi_rust_future_complete_void(handle: Long, uniffiOutErr: UniffiRustCallStatus): Unit = unsupported()
}
