/*
 * Provides an accessibility description for star ratings and one updater factory per setting. Each
 * factory takes an option index and returns a function that copies a Settings with only that field
 * replaced. Some updaters store the index itself. Others look it up in an option table, and blink
 * sensitivity stores it plus one. Nothing changes until the caller applies the returned function
 * to a Settings value.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.ui.settings.AUTO_OFF_PRESETS
import com.ixlaren.drop.ui.settings.BLINK_CAMERAS
import com.ixlaren.drop.ui.settings.FPS_OPTIONS
import com.ixlaren.drop.ui.settings.INPUT_SIZE_OPTIONS
import com.ixlaren.drop.ui.settings.OCR_RES_OPTIONS
import com.ixlaren.drop.ui.settings.OPENSHOCK_GAP_CHOICES
import com.ixlaren.drop.ui.settings.PROCESSING_OPTIONS
import com.ixlaren.drop.ui.settings.SPEECH_PROCESSING
import com.ixlaren.drop.ui.settings.integrations.CAP_CHOICES
import com.ixlaren.drop.ui.settings.integrations.GAP_CHOICES

/** Accessibility description for a rating of [stars] stars. */
fun starRatingSemantics(stars: Int): SemanticsPropertyReceiver.() -> Unit = {
    contentDescription = if (stars == 1) "1 star" else "$stars stars"
}

/**
 * The raw index is stored, so overlayCorner holds the option's position rather than a looked-up
 * value.
 */
fun withOverlayCorner(index: Int): (Settings) -> Settings = { it.copy(overlayCorner = index) }

fun withOverlayOpacity(index: Int): (Settings) -> Settings = { it.copy(overlayOpacity = index) }

fun withOverlaySize(index: Int): (Settings) -> Settings = { it.copy(overlaySize = index) }

/**
 * The table lookup runs only when the returned function is applied. For example, with index 2,
 * autoOffMs becomes AUTO_OFF_PRESETS[2], and index must fall inside that table.
 */
fun withAutoOffPreset(index: Int): (Settings) -> Settings = { it.copy(autoOffMs = AUTO_OFF_PRESETS[index]) }

fun withCaptureFps(index: Int): (Settings) -> Settings = { it.copy(captureFps = FPS_OPTIONS[index]) }

/** Stores the one-based value for the option at [index]. */
fun withBlinkSensitivity(index: Int): (Settings) -> Settings = { it.copy(blinkSensitivity = index + 1) }

/**
 * The stored value is the BLINK_CAMERAS entry, not the index, so reordering that table changes
 * what each index means.
 */
fun withBlinkCamera(index: Int): (Settings) -> Settings = { it.copy(blinkCamera = BLINK_CAMERAS[index]) }

fun withSpeechProcessing(index: Int): (Settings) -> Settings = {
    it.copy(speechProcessing = SPEECH_PROCESSING[index])
}

/**
 * The model, threshold and OCR language are stored as indexes unchanged.
 */
fun withDetectionModel(index: Int): (Settings) -> Settings = { it.copy(detectionModel = index) }

fun withDetectionThreshold(index: Int): (Settings) -> Settings = { it.copy(detectionThreshold = index) }

fun withOcrLanguage(index: Int): (Settings) -> Settings = { it.copy(ocrLanguage = index) }

fun withOcrResolution(index: Int): (Settings) -> Settings = { it.copy(ocrResolution = OCR_RES_OPTIONS[index]) }

fun withProcessing(index: Int): (Settings) -> Settings = { it.copy(processing = PROCESSING_OPTIONS[index]) }

fun withInputSize(index: Int): (Settings) -> Settings = { it.copy(inputSize = INPUT_SIZE_OPTIONS[index]) }

/**
 * The gap is taken from OPENSHOCK_GAP_CHOICES and stored in openShockGapMs.
 */
fun withOpenShockGap(index: Int): (Settings) -> Settings = {
    it.copy(openShockGapMs = OPENSHOCK_GAP_CHOICES[index])
}

fun withChasterGap(index: Int): (Settings) -> Settings = { it.copy(chasterGapMs = GAP_CHOICES[index]) }

/**
 * The mode is stored as its index, while the gap and cap beside it come from GAP_CHOICES and
 * CAP_CHOICES.
 */
fun withChasterMode(index: Int): (Settings) -> Settings = { it.copy(chasterMode = index) }

fun withChasterCap(index: Int): (Settings) -> Settings = { it.copy(chasterCapMs = CAP_CHOICES[index]) }
