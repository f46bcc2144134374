@file:JvmName("EffectIconKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.effectNamed

/**
 * The icon for an effect, tinted for the surface it sits on. The icon is picked by
 * [type] where that maps to an id, else by the effect's own id, else the "unknown" one.
 */
@Composable
fun EffectIcon(
    effect: String? = null,
    modifier: Modifier = Modifier,
    type: String? = null,
    miss: Boolean = MaterialTheme.colorScheme.surface.luminance() < 0.5f,
) {
    val effectId = effect?.let { EffectIds.toDesktop(it) }
    // A labelled censor whose effect name is one of the censor styles is shown by that style.
    val source = if (type == "labelled_censor" && CensorStyle.entries.any { it.id == effect }) effect else type
    // An empty desktop id from the type counts as none, so the effect's own id is used instead.
    val id = source?.let { EffectIds.toDesktop(it) }?.takeIf { it.isNotEmpty() } ?: effectId
    @Suppress("UNCHECKED_CAST")
    val key = id?.let { (EffectIconAssetsKt.effectIconAliases as Map<String, String>)[it] } ?: id
    // Any id without an entry shows the "unknown" icon; getValue throws if that entry itself is
    // absent.
    val icon = key?.let { EffectIconAssetsKt.effectIconsById[it] } ?: EffectIconAssetsKt.effectIconsById.getValue("unknown")
    Icon(
        painter = painterResource(icon.drawable),
        contentDescription = null,
        modifier = modifier.size(20.dp),
        tint = Color((if (miss) icon.dark else icon.light).toULong()),
    )
}

@Composable
fun LibraryEffectIcon(effect: String, modifier: Modifier) {
    val file = rememberEffectFiles().value.effectNamed(effect)
    // With no saved effect of that name, the type is null and the icon comes from the name alone.
    EffectIcon(effect, modifier, file?.let { iconType(it) })
}

/** The icon type of a saved effect: a labelled censor by its style, anything else by its type. */
fun iconType(file: DropEffectFile): String {
    if (file.type == "labelled_censor") {
        // Params that give no spec or no style fall through to the plain type.
        LabelledCensorSpec.from(file.params)?.style?.let { return it.id }
    }
    return file.type
}

/**
 * Unlisted verbs give null.
 */
fun effectIconTypeForVerb(verb: String): String? = when (verb) {
    "buttplug" -> "buttplug"
    "play_audio" -> "audio"
    "play_video" -> "video"
    "flash_screen" -> "flash"
    "adjust_system_volume" -> "volume"
    "chaster_add_time" -> "chaster"
    "open_shock" -> "openshock"
    "discord_shame" -> "discord_shame"
    "apply_effect_set" -> "effect_set"
    else -> null
}
