package com.ixlaren.drop.ui.rules.setups

import com.ixlaren.drop.capture.nsfw.NsfwModel

/**
 * The model classes that stand for a setup class the model doesn't report: the classifier's
 * explicit classes for the nudity chips, its "sexy" class for the lewd ones, none for faces.
 */
fun NsfwModel.label(cls: String): List<String> = when {
    this == NsfwModel.NUDENET_320N -> emptyList()
    RS_NUDE.any { it.second == cls } -> listOf("porn", "hentai")
    RS_LEWD.any { it.second == cls } -> listOf("sexy")
    else -> emptyList()
}
