/*
 * Declares native functions that JNA binds by name when this interface is loaded as a Library. One
 * returns an int contract version, and each of the rest takes no arguments and returns a 16-bit
 * value. The names group into free functions, constructors and methods of several native types, so
 * there is one value per exported entry point. Calling code can read these numbers and compare
 * them with values it expects before using the matching entry points; this interface does no
 * comparison itself and holds no state.
 */
package uniffi.drop_ffi;

import com.sun.jna.Library;

/**
 * JNA interface mapping
 */
public interface IntegrityCheckingUniffiLib extends Library {
    /**
     * Returns a plain int rather than a short, unlike every other member here. Like the rest, JNA
     * resolves it by its exact symbol name, since no function mapper appears here, so renaming a
     * method breaks its lookup.
     */
    int ffi_drop_ffi_uniffi_contract_version();

    /**
     * Java short is signed, so a native 16-bit value above 32767 shows up here as a negative
     * number. Any comparison must treat both sides the same way, for example by masking with
     * 0xFFFF.
     */
    short uniffi_drop_ffi_checksum_func_lan_code_generate(  );
    short uniffi_drop_ffi_checksum_func_pin_generate(  );
    short uniffi_drop_ffi_checksum_func_session_enable(  );
    short uniffi_drop_ffi_checksum_func_session_is_locked(  );
    short uniffi_drop_ffi_checksum_func_session_level_to_restore(  );
    short uniffi_drop_ffi_checksum_func_session_lock(  );
    short uniffi_drop_ffi_checksum_func_session_note_level(  );
    short uniffi_drop_ffi_checksum_func_session_tick(  );
    short uniffi_drop_ffi_checksum_func_session_try_set_enabled(  );
    short uniffi_drop_ffi_checksum_func_verify_creator_seal(  );
    /**
     * Most native types have a constructor entry followed by their method entries, as answerbox
     * does here. The dropengine constructor is separated from its methods by free-function
     * entries.
     */
    short uniffi_drop_ffi_checksum_constructor_answerbox_new(  );
    short uniffi_drop_ffi_checksum_method_answerbox_done(  );
    short uniffi_drop_ffi_checksum_method_answerbox_enter(  );
    short uniffi_drop_ffi_checksum_method_answerbox_mistake_message(  );
    short uniffi_drop_ffi_checksum_method_answerbox_paste(  );
    short uniffi_drop_ffi_checksum_method_answerbox_phrase(  );
    short uniffi_drop_ffi_checksum_method_answerbox_phrases(  );
    short uniffi_drop_ffi_checksum_method_answerbox_set_text(  );
    short uniffi_drop_ffi_checksum_method_answerbox_times(  );
    short uniffi_drop_ffi_checksum_method_answerbox_typed(  );
    short uniffi_drop_ffi_checksum_constructor_dropengine_new(  );
    /**
     * These free-function entries sit between the dropengine constructor and its methods, so the
     * declarations are not grouped strictly by prefix. JNA lookup goes by method name and does not
     * depend on declaration order.
     */
    short uniffi_drop_ffi_checksum_func_friendcode_generate(  );
    short uniffi_drop_ffi_checksum_func_friendcode_normalize(  );
    short uniffi_drop_ffi_checksum_func_nsfw_fit(  );
    short uniffi_drop_ffi_checksum_func_nsfw_map_class(  );
    short uniffi_drop_ffi_checksum_func_nsfw_map_classes(  );
    short uniffi_drop_ffi_checksum_func_nsfw_match_everything(  );
    short uniffi_drop_ffi_checksum_method_dropengine_active_instances(  );
    short uniffi_drop_ffi_checksum_method_dropengine_audio_ended(  );
    short uniffi_drop_ffi_checksum_method_dropengine_colour_probes(  );
    short uniffi_drop_ffi_checksum_method_dropengine_current_level(  );
    short uniffi_drop_ffi_checksum_method_dropengine_fire_on_start_rules(  );
    short uniffi_drop_ffi_checksum_method_dropengine_fire_state(  );
    short uniffi_drop_ffi_checksum_method_dropengine_nsfw_cycle_end(  );
    short uniffi_drop_ffi_checksum_method_dropengine_on_creator_event(  );
    short uniffi_drop_ffi_checksum_method_dropengine_on_event(  );
    short uniffi_drop_ffi_checksum_method_dropengine_on_owned_event(  );
    short uniffi_drop_ffi_checksum_method_dropengine_on_text_seen_with_glyphs(  );
    short uniffi_drop_ffi_checksum_method_dropengine_pending_region_refreshes(  );
    short uniffi_drop_ffi_checksum_method_dropengine_region_refreshes(  );
    short uniffi_drop_ffi_checksum_method_dropengine_release_unshown(  );
    short uniffi_drop_ffi_checksum_method_dropengine_render_started_text(  );
    short uniffi_drop_ffi_checksum_method_dropengine_render_text(  );
    short uniffi_drop_ffi_checksum_method_dropengine_restart_actions(  );
    short uniffi_drop_ffi_checksum_method_dropengine_resume_level(  );
    short uniffi_drop_ffi_checksum_method_dropengine_set_frame_size(  );
    short uniffi_drop_ffi_checksum_method_dropengine_set_nsfw_clear_after_misses(  );
    short uniffi_drop_ffi_checksum_method_dropengine_set_profile(  );
    short uniffi_drop_ffi_checksum_method_dropengine_set_wall_time(  );
    short uniffi_drop_ffi_checksum_method_dropengine_stop_all(  );
    short uniffi_drop_ffi_checksum_method_dropengine_stop_instance(  );
    short uniffi_drop_ffi_checksum_method_dropengine_stop_owned(  );
    short uniffi_drop_ffi_checksum_method_dropengine_stop_rule(  );
    short uniffi_drop_ffi_checksum_method_dropengine_text_sources(  );
    short uniffi_drop_ffi_checksum_method_dropengine_text_tracks_ended(  );
    short uniffi_drop_ffi_checksum_method_dropengine_text_tracks_moved(  );
    short uniffi_drop_ffi_checksum_method_dropengine_text_tracks_read(  );
    short uniffi_drop_ffi_checksum_method_dropengine_tick(  );
    short uniffi_drop_ffi_checksum_method_dropengine_vars_text(  );
    /**
     * Each entry takes no arguments, so its result depends only on which native symbol is called,
     * not on any object instance.
     */
    short uniffi_drop_ffi_checksum_constructor_textdynamicssimulator_new(  );
    short uniffi_drop_ffi_checksum_method_textdynamicssimulator_advance(  );
    short uniffi_drop_ffi_checksum_method_textdynamicssimulator_set_floor(  );
    /**
     * The toyhub block runs to the end of the interface. Adding a native entry point means adding
     * a declaration with exactly the exported name.
     */
    short uniffi_drop_ffi_checksum_constructor_toyhub_new(  );
    short uniffi_drop_ffi_checksum_method_toyhub_alive(  );
    short uniffi_drop_ffi_checksum_method_toyhub_apply(  );
    short uniffi_drop_ffi_checksum_method_toyhub_clear_live(  );
    short uniffi_drop_ffi_checksum_method_toyhub_clear_live_by(  );
    short uniffi_drop_ffi_checksum_method_toyhub_clear_rules(  );
    short uniffi_drop_ffi_checksum_method_toyhub_connect(  );
    short uniffi_drop_ffi_checksum_method_toyhub_disconnect(  );
    short uniffi_drop_ffi_checksum_method_toyhub_end(  );
    short uniffi_drop_ffi_checksum_method_toyhub_forget(  );
    short uniffi_drop_ffi_checksum_method_toyhub_reconfigure(  );
    short uniffi_drop_ffi_checksum_method_toyhub_scan(  );
    short uniffi_drop_ffi_checksum_method_toyhub_set_live(  );
    short uniffi_drop_ffi_checksum_method_toyhub_shutdown(  );
    short uniffi_drop_ffi_checksum_method_toyhub_status(  );
    short uniffi_drop_ffi_checksum_method_toyhub_stop_all(  );
}
