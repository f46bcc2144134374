/*
 * Builds the detection sources for a profile. It adds an NSFW detector and an OCR detector only
 * when the profile uses that kind of detection and the current settings enable it, so the list can
 * be empty. bootstrapEffect chooses between two effect resolvers.
 */
package com.ixlaren.drop

import android.content.Context
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.OrtNsfwDetector
import com.ixlaren.drop.capture.ocr.MlKitOcrDetector
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.usesNsfw
import com.ixlaren.drop.core.model.usesText
import com.ixlaren.drop.capture.FastCores
import com.ixlaren.drop.capture.ocr.ocrDictionary
import com.ixlaren.drop.core.capture.DetectionSource
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonObject

suspend fun bootstrapDetectors(
    profile: Profile, flow: StateFlow<Boolean>,
    model: NsfwModel, context: Context
): List<DetectionSource> = buildList {
    // One settings snapshot is read and passed to both detectors, so they start from the same
    // values.
    val settings = AppGraph.settingsRepository.current()
    // The dispatcher is handed over as a lambda, so FastCores.dispatcher is read when the detector
    // calls it rather than here.
    if (profile.usesNsfw() && settings.nsfwEnabled) add(
        OrtNsfwDetector(
            AppGraph.nsfwModelStore,
            model,
            settings,
            flow
        ) { FastCores.dispatcher }
    )
    if (profile.usesText() && settings.textEnabled) add(
        MlKitOcrDetector(
            settings,
            flow,
            AppGraph.ocrModelStore,
            { ocrDictionary(context) }
        )
    )
}

/** Resolves an effect with [runner] when arguments are given, otherwise with [fallback]. */
suspend fun bootstrapEffect(
    name: String, args: JsonObject?,
    fallback: suspend (String) -> EffectSpec, runner: suspend (String, JsonObject) -> EffectSpec
): EffectSpec = if (args == null) fallback(name) else runner(name, args)
