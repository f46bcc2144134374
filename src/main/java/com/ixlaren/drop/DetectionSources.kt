package com.ixlaren.drop

import android.content.Context
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.capture.DetectionSource
import com.ixlaren.drop.core.model.Profile
import kotlinx.coroutines.flow.StateFlow

/** Builds the detectors a profile needs ([bootstrapDetectors]); they hold off while [paused]. */
fun interface DetectionSources {
    suspend operator fun invoke(profile: Profile, paused: StateFlow<Boolean>): List<DetectionSource>

    companion object {
        /** The app's detectors, with the NSFW model of the setting [model]. */
        fun create(context: Context, model: String): DetectionSources =
            DetectionSources { profile, paused -> bootstrapDetectors(profile, paused, NsfwModel.fromPref(model), context) }
    }
}
