/*
 * Holds the app's preferences as one immutable value in which every field has a default, so
 * Settings() on its own yields a complete first-run setup. Durations are kept as Long
 * milliseconds, UI scales and toy caps as whole percents, and modes and backends as plain strings
 * such as "auto". Because Settings is a data class, a single preference is changed with copy(field
 * = value), and two instances compare equal only when every field matches.
 */
package com.ixlaren.drop.core.data

/**
 * Its body holds only the nested Settings type, so the interface places no method contract on
 * implementers; code refers to the record as SettingsRepository.Settings.
 */
interface SettingsRepository {
    /**
     * Time fields derive their defaults from minute multiples: for example, 60 * 60_000L =
     * 3,600,000 ms, one hour, for both autoOffDefaultMs and chasterMaxPerHourMs, and
     * chasterMinGapMs at 60_000L is one minute. nsfwClearAfterMisses is the only nullable field,
     * so readers must handle null as well as its default of 1. The percent fields start at 100,
     * meaning unscaled or uncapped, except toysCapShock, which starts lower at 25. Adding a field
     * needs a default, or every Settings() call fails to compile.
     */
    data class Settings(
        val onboardingDone: Boolean = false,
        val debugOverlay: Boolean = false,
        val autoOffDefaultMs: Long = 60 * 60_000L,          // 1 h
        val speechEnabled: Boolean = false,
        val audioOutEnabled: Boolean = false,
        val heartRateEnabled: Boolean = false,
        val openShockEnabled: Boolean = false,
        val openShockToken: String = "",
        val openShockCooldownMs: Long = 0L,
        val nsfwModel: String = "nudenet",
        val uiFont: String = "default",
        val uiFontWeight: Int = 400,
        val uiTextScale: Int = 100,                         // percent
        val uiTextSpacing: Int = 100,                       // percent
        val marketplaceLayout: String = "gallery",
        val setupResumeAt: Int = -1,
        val hintsDismissed: String = "",
        val captureFpsLimit: Int = 30,
        val nsfwEnabled: Boolean = true,
        val textEnabled: Boolean = true,
        val blinkEnabled: Boolean = false,
        val benchmark: Boolean = false,
        val nsfwProcessing: String = "auto",
        val nsfwScanHz: Int = 60,
        val nsfwClearAfterMisses: Int? = 1,
        val nsfwCustomInputSize: Int = 640,
        val nsfwCustomThreshold: Float = 0.35f,
        val nsfwCustomModelPath: String = "",               // "" = none
        val ocrResolution: String = "1080p",
        val ocrScanHz: Int = 15,
        val ocrCoverUnread: Boolean = false,
        val processing: String = "auto",                    // OCR inference backend
        val threads: Int = 0,                               // OCR worker threads, 0 = all
        val speechModel: String = "distil-small.en",
        val speechProcessing: String = "auto",
        val speechBias: Boolean = false,
        val speechVad: Boolean = true,
        val speechBeam: Boolean = true,
        val blinkCamera: String = "front",
        val blinkSensitivity: Int = 3,
        val openShockApiServer: String = "",
        val openShockRetriggerMs: Long = 2_500L,
        val intifaceEnabled: Boolean = false,
        val intifaceUrl: String = "ws://127.0.0.1:12345",
        val toysKnown: String = "",
        /** The OpenShock shocker the Control tab's toys section shows. */
        val lastControlShockerId: String = "",
        val toysCapVibrate: Int = 100,                       // Per-feature % caps
        val toysCapThrust: Int = 100,
        val toysCapRotate: Int = 100,
        val toysCapSqueeze: Int = 100,
        val toysCapShock: Int = 25,
        val toysCapShockMs: Long = 1_000L,
        /** The least gap between two sends from the own-toy sliders, also kept in the profile. */
        val ownPaceWaitMs: Long = 100L,
        val chasterToken: String = "",
        val chasterApiServer: String = "",
        val chasterSyncLock: Boolean = false,
        val chasterLockId: String = "",
        val chasterMinGapMs: Long = 60_000L,
        val chasterMaxPerHourMs: Long = 60 * 60_000L,        // 1 h
        val chasterForfeitAllowed: Boolean = true,
        val chasterForfeitHours: Float = 1f,
        val chasterForfeitShock: Boolean = false,
        val chasterForfeitShockIntensity: Int = 30,
        val chasterForfeitShockMs: Long = 1_000L,
        val autoLock: Boolean = false,
        val lockDurationMs: Long = 0L,
        val addTimeOnRepeat: Boolean = false,
        val forfeitEnabled: Boolean = false,
        val forfeitGapMs: Long = 0L,
        val forfeitBumpMs: Long = 0L,
        val forfeitCapMs: Long = 0L,
        val punishmentOnTimeout: Boolean = false,
        val puppyclickerKey: String = "",
        val puppyclickerStreamUrl: String = "",
        val steamKey: String = "",
        val tradrKey: String = "",
        /** What the friend page's integration filter keeps ("" = any). */
        val integrationFilter: String = "",
        val installedFx: String = "",
        val marketLayout: com.ixlaren.drop.core.model.MarketLayout = com.ixlaren.drop.core.model.MarketLayout.Gallery,
        val controlExcludedFx: String = "",
        val disableHighRiskEffects: Boolean = false,
        val disableAnimations: Boolean = false,
        val startOnBoot: Boolean = false,
        val autoUpdates: Boolean = true,
    )

}
