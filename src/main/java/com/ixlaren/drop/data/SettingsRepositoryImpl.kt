/*
 * Persists the Settings data class in a preferences DataStore through FIELDS, a table in which
 * each entry pairs a typed preference key with a getter and a copy-setter. Reading folds FIELDS
 * over a default Settings and overwrites only the fields whose key is present. update reads the
 * stored preferences into Settings, applies the caller's transform, and writes every field back
 * inside one edit. The settings flow decodes each new store snapshot, and current takes the first
 * one. A Settings field that has no entry in FIELDS is never stored and always reads as its
 * default.
 */
package com.ixlaren.drop.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.effects.`ControllableFx$$ExternalSyntheticLambda0`
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * The delegate yields one DataStore per process for the name drop_settings. DataStore does not
 * allow two active instances on the same file, so every Context-based construction must go through
 * this single property.
 */
private val Context.dropSettings by preferencesDataStore(name = "drop_settings")

/**
 * [Settings] kept in a preferences DataStore, one key per field. A key that was never written
 * reads as the field's default.
 */
class SettingsRepositoryImpl(private val store: DataStore<Preferences>) : SettingsRepository {

    // Uses the shared Context-scoped store. The primary constructor accepts any
    // DataStore<Preferences>, so the encoding in FIELDS is the same whichever store backs it.
    constructor(context: Context) : this(context.dropSettings)

    /** One stored setting: its key, and how it is read out of and copied into [Settings]. */
    class Field<T>(
        val key: Preferences.Key<T>,
        val get: (Settings) -> T,
        val set: (Settings, T) -> Settings,
    )

    // Every emission of store.data, the first one and the one after each edit, is decoded anew by
    // toSettings. The mapping runs once per collector because it is not shared.
    val settings: Flow<Settings> = store.data.map { toSettings(it) }

    // Suspends until the store yields its first snapshot, then stops collecting. The returned
    // Settings is a fixed copy and does not change after later edits.
    suspend fun current(): Settings = settings.first()

    /** Applies [transform] to the stored settings and writes the result back. */
    suspend fun update(transform: (Settings) -> Settings) {
        // store.edit runs the block against the latest stored preferences and serialises
        // concurrent edits. transform therefore sees freshly decoded values rather than a cached
        // Settings. If transform or a write throws, edit commits nothing and rethrows.
        store.edit { prefs ->
            val next = transform(toSettings(prefs))
            // Writes every field, not only the ones transform changed, so after the first update
            // every key in FIELDS exists. A later change to a default in Settings then no longer
            // affects installs that have already written that key.
            for (field in FIELDS) write(prefs, field, next)
        }
    }

    // Decodes a whole Settings snapshot through current just to return one field.
    suspend fun nsfwModel(): String = current().nsfwModel

    /** Lets remote control fire the effects [names] ([on]) or not. */
    @Suppress("UNCHECKED_CAST")
    suspend fun setControllable(names: List<String>, on: Boolean) =
        update(`ControllableFx$$ExternalSyntheticLambda0`(on, names, 0) as (Settings) -> Settings)

    // Keeps the field table and the encoding in the companion, so toSettings can decode
    // Preferences without a repository instance.
    companion object {
        // The typed helpers build a Field whose key type matches its getter and setter, so the
        // compiler ties each name to one value type, here Boolean.
        private fun bool_(name: String, get: (Settings) -> Boolean, set: (Settings, Boolean) -> Settings) =
            Field(booleanPreferencesKey(name), get, set)

        private fun long_(name: String, get: (Settings) -> Long, set: (Settings, Long) -> Settings) =
            Field(longPreferencesKey(name), get, set)

        private fun float_(name: String, get: (Settings) -> Float, set: (Settings, Float) -> Settings) =
            Field(floatPreferencesKey(name), get, set)

        private fun str_(name: String, get: (Settings) -> String, set: (Settings, String) -> Settings) =
            Field(stringPreferencesKey(name), get, set)

        // Unlike the other helpers, this one builds its field through CreatorSeals.int_ rather
        // than constructing Field here. FIELDS still requires the result to be a Field<*>.
        private fun int_(name: String, get: (Settings) -> Int, set: (Settings, Int) -> Settings) =
            CreatorSeals.int_(name, get, set)

        // Decoding and encoding both walk this list in order, and each key name must be unique,
        // because two entries with one name would read and overwrite the same preference. Renaming
        // a key leaves the old value unread, and the field returns to its default. Example for
        // nsfw_clear_after_misses: null is written as -1, and -1 reads back as null while 0 reads
        // back as 0. For market_layout, the enum is stored by name, and a name with no matching
        // entry reads as Gallery.
        val FIELDS: List<Field<*>> = listOf(
            bool_("onboarding_done", { it.onboardingDone }) { s, v -> s.copy(onboardingDone = v) },
            bool_("debug_overlay", { it.debugOverlay }) { s, v -> s.copy(debugOverlay = v) },
            long_("auto_off_default_ms", { it.autoOffDefaultMs }) { s, v -> s.copy(autoOffDefaultMs = v) },
            bool_("speech_enabled", { it.speechEnabled }) { s, v -> s.copy(speechEnabled = v) },
            bool_("audio_out_enabled", { it.audioOutEnabled }) { s, v -> s.copy(audioOutEnabled = v) },
            bool_("heart_rate_enabled", { it.heartRateEnabled }) { s, v -> s.copy(heartRateEnabled = v) },
            bool_("openshock_enabled", { it.openShockEnabled }) { s, v -> s.copy(openShockEnabled = v) },
            str_("openshock_token", { it.openShockToken }) { s, v -> s.copy(openShockToken = v) },
            long_("openshock_cooldown_ms", { it.openShockCooldownMs }) { s, v -> s.copy(openShockCooldownMs = v) },
            str_("nsfw_model", { it.nsfwModel }) { s, v -> s.copy(nsfwModel = v) },
            str_("ui_font", { it.uiFont }) { s, v -> s.copy(uiFont = v) },
            int_("ui_font_weight", { it.uiFontWeight }) { s, v -> s.copy(uiFontWeight = v) },
            int_("ui_text_scale", { it.uiTextScale }) { s, v -> s.copy(uiTextScale = v) },
            int_("ui_text_spacing", { it.uiTextSpacing }) { s, v -> s.copy(uiTextSpacing = v) },
            str_("marketplace_layout", { it.marketplaceLayout }) { s, v -> s.copy(marketplaceLayout = v) },
            int_("setup_resume_at", { it.setupResumeAt }) { s, v -> s.copy(setupResumeAt = v) },
            str_("hints_dismissed", { it.hintsDismissed }) { s, v -> s.copy(hintsDismissed = v) },
            str_("ocr_processing", { it.processing }) { s, v -> s.copy(processing = v) },
            int_("ocr_threads", { it.threads }) { s, v -> s.copy(threads = v) },
            int_("capture_fps_limit", { it.captureFpsLimit }) { s, v -> s.copy(captureFpsLimit = v) },
            bool_("nsfw_enabled", { it.nsfwEnabled }) { s, v -> s.copy(nsfwEnabled = v) },
            bool_("text_enabled", { it.textEnabled }) { s, v -> s.copy(textEnabled = v) },
            bool_("blink_enabled", { it.blinkEnabled }) { s, v -> s.copy(blinkEnabled = v) },
            bool_("benchmark", { it.benchmark }) { s, v -> s.copy(benchmark = v) },
            str_("nsfw_processing", { it.nsfwProcessing }) { s, v -> s.copy(nsfwProcessing = v) },
            int_("nsfw_scan_hz", { it.nsfwScanHz }) { s, v -> s.copy(nsfwScanHz = v) },
            // The one nullable field: null is stored as -1.
            int_("nsfw_clear_after_misses", { it.nsfwClearAfterMisses ?: -1 }) { s, v ->
                s.copy(nsfwClearAfterMisses = v.takeIf { it >= 0 })
            },
            int_("nsfw_custom_input_size", { it.nsfwCustomInputSize }) { s, v -> s.copy(nsfwCustomInputSize = v) },
            float_("nsfw_custom_threshold", { it.nsfwCustomThreshold }) { s, v -> s.copy(nsfwCustomThreshold = v) },
            str_("nsfw_custom_model_path", { it.nsfwCustomModelPath }) { s, v -> s.copy(nsfwCustomModelPath = v) },
            str_("ocr_resolution", { it.ocrResolution }) { s, v -> s.copy(ocrResolution = v) },
            int_("ocr_scan_hz", { it.ocrScanHz }) { s, v -> s.copy(ocrScanHz = v) },
            bool_("ocr_cover_unread", { it.ocrCoverUnread }) { s, v -> s.copy(ocrCoverUnread = v) },
            str_("speech_model", { it.speechModel }) { s, v -> s.copy(speechModel = v) },
            str_("speech_processing", { it.speechProcessing }) { s, v -> s.copy(speechProcessing = v) },
            bool_("speech_bias", { it.speechBias }) { s, v -> s.copy(speechBias = v) },
            bool_("speech_vad", { it.speechVad }) { s, v -> s.copy(speechVad = v) },
            bool_("speech_beam", { it.speechBeam }) { s, v -> s.copy(speechBeam = v) },
            str_("blink_camera", { it.blinkCamera }) { s, v -> s.copy(blinkCamera = v) },
            int_("blink_sensitivity", { it.blinkSensitivity }) { s, v -> s.copy(blinkSensitivity = v) },
            str_("openshock_api_server", { it.openShockApiServer }) { s, v -> s.copy(openShockApiServer = v) },
            long_("openshock_retrigger_ms", { it.openShockRetriggerMs }) { s, v -> s.copy(openShockRetriggerMs = v) },
            bool_("intiface_enabled", { it.intifaceEnabled }) { s, v -> s.copy(intifaceEnabled = v) },
            str_("intiface_url", { it.intifaceUrl }) { s, v -> s.copy(intifaceUrl = v) },
            str_("toys_known", { it.toysKnown }) { s, v -> s.copy(toysKnown = v) },
            str_("last_control_shocker_id", { it.lastControlShockerId }) { s, v -> s.copy(lastControlShockerId = v) },
            int_("toys_cap_vibrate", { it.toysCapVibrate }) { s, v -> s.copy(toysCapVibrate = v) },
            int_("toys_cap_thrust", { it.toysCapThrust }) { s, v -> s.copy(toysCapThrust = v) },
            int_("toys_cap_rotate", { it.toysCapRotate }) { s, v -> s.copy(toysCapRotate = v) },
            int_("toys_cap_squeeze", { it.toysCapSqueeze }) { s, v -> s.copy(toysCapSqueeze = v) },
            int_("toys_cap_shock", { it.toysCapShock }) { s, v -> s.copy(toysCapShock = v) },
            long_("toys_cap_shock_ms", { it.toysCapShockMs }) { s, v -> s.copy(toysCapShockMs = v) },
            long_("own_pace_wait_ms", { it.ownPaceWaitMs }) { s, v -> s.copy(ownPaceWaitMs = v) },
            str_("chaster_token", { it.chasterToken }) { s, v -> s.copy(chasterToken = v) },
            str_("chaster_api_server", { it.chasterApiServer }) { s, v -> s.copy(chasterApiServer = v) },
            bool_("chaster_sync_lock", { it.chasterSyncLock }) { s, v -> s.copy(chasterSyncLock = v) },
            str_("chaster_lock_id", { it.chasterLockId }) { s, v -> s.copy(chasterLockId = v) },
            long_("chaster_min_gap_ms", { it.chasterMinGapMs }) { s, v -> s.copy(chasterMinGapMs = v) },
            long_("chaster_max_per_hour_ms", { it.chasterMaxPerHourMs }) { s, v -> s.copy(chasterMaxPerHourMs = v) },
            bool_("chaster_forfeit_allowed", { it.chasterForfeitAllowed }) { s, v -> s.copy(chasterForfeitAllowed = v) },
            float_("chaster_forfeit_hours", { it.chasterForfeitHours }) { s, v -> s.copy(chasterForfeitHours = v) },
            bool_("chaster_forfeit_shock", { it.chasterForfeitShock }) { s, v -> s.copy(chasterForfeitShock = v) },
            int_("chaster_forfeit_shock_intensity", { it.chasterForfeitShockIntensity }) { s, v ->
                s.copy(chasterForfeitShockIntensity = v)
            },
            long_("chaster_forfeit_shock_ms", { it.chasterForfeitShockMs }) { s, v -> s.copy(chasterForfeitShockMs = v) },
            bool_("chaster_auto_lock", { it.autoLock }) { s, v -> s.copy(autoLock = v) },
            long_("chaster_lock_duration_ms", { it.lockDurationMs }) { s, v -> s.copy(lockDurationMs = v) },
            bool_("chaster_add_time_on_repeat", { it.addTimeOnRepeat }) { s, v -> s.copy(addTimeOnRepeat = v) },
            bool_("chaster_forfeit_enabled", { it.forfeitEnabled }) { s, v -> s.copy(forfeitEnabled = v) },
            long_("chaster_forfeit_gap_ms", { it.forfeitGapMs }) { s, v -> s.copy(forfeitGapMs = v) },
            long_("chaster_forfeit_bump_ms", { it.forfeitBumpMs }) { s, v -> s.copy(forfeitBumpMs = v) },
            long_("chaster_forfeit_cap_ms", { it.forfeitCapMs }) { s, v -> s.copy(forfeitCapMs = v) },
            bool_("chaster_punishment_on_timeout", { it.punishmentOnTimeout }) { s, v -> s.copy(punishmentOnTimeout = v) },
            str_("puppyclicker_key", { it.puppyclickerKey }) { s, v -> s.copy(puppyclickerKey = v) },
            str_("puppyclicker_stream_url", { it.puppyclickerStreamUrl }) { s, v -> s.copy(puppyclickerStreamUrl = v) },
            str_("steam_key", { it.steamKey }) { s, v -> s.copy(steamKey = v) },
            str_("tradr_key", { it.tradrKey }) { s, v -> s.copy(tradrKey = v) },
            str_("integration_filter", { it.integrationFilter }) { s, v -> s.copy(integrationFilter = v) },
            str_("installed_fx", { it.installedFx }) { s, v -> s.copy(installedFx = v) },
            str_("market_layout", { it.marketLayout.name }) { s, v -> s.copy(marketLayout = com.ixlaren.drop.core.model.MarketLayout.entries.firstOrNull { it.name == v } ?: com.ixlaren.drop.core.model.MarketLayout.Gallery) },
            str_("control_excluded_fx", { it.controlExcludedFx }) { s, v -> s.copy(controlExcludedFx = v) },
            bool_("disable_high_risk_effects", { it.disableHighRiskEffects }) { s, v -> s.copy(disableHighRiskEffects = v) },
            bool_("disable_animations", { it.disableAnimations }) { s, v -> s.copy(disableAnimations = v) },
            bool_("start_on_boot", { it.startOnBoot }) { s, v -> s.copy(startOnBoot = v) },
            bool_("auto_updates", { it.autoUpdates }) { s, v -> s.copy(autoUpdates = v) },
        )

        /** The settings stored in [prefs]; absent keys keep their defaults. */
        fun toSettings(prefs: Preferences): Settings = FIELDS.fold(Settings()) { s, field -> read(prefs, field, s) }

        // An absent key returns s unchanged, so the default from Settings() stays. A present key
        // copies its value in with field.set, one Settings copy per stored key during the fold.
        private fun <T> read(prefs: Preferences, field: Field<T>, s: Settings): Settings =
            prefs[field.key]?.let { field.set(s, it) } ?: s

        // Keys are only ever set, never removed, so no write can bring a field back to reading as
        // absent.
        private fun <T> write(prefs: androidx.datastore.preferences.core.MutablePreferences, field: Field<T>, s: Settings) {
            prefs[field.key] = field.get(s)
        }
    }
}
