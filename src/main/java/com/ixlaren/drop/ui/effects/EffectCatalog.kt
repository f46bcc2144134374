package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.effects.HighRiskFx
import com.ixlaren.drop.effects.InstalledFx
import com.ixlaren.drop.effects.PremiumFx
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** The library's state filter: effects that are on, off, or on and controllable by others. */
enum class LibraryState(val label: String) {
    On("On"),
    Off("Off"),
    Controllable("Controllable"),
}

/** Effect type to its library category; any type not listed is an "overlay". */
val CATEGORIES: Map<String, String> = mapOf(
    "censor_bar" to "censor",
    "redacted_bar" to "censor",
    "pixelate" to "censor",
    "blur" to "censor",
    "scramble" to "censor",
    "labelled_censor" to "censor",
    "locked" to "censor",
    "glitch_image" to "censor",
    "image_overlay" to "censor",
    "clear" to "reveal",
    "strobe_clear" to "reveal",
)

/** Display labels of the built-in effect types. */
val EFFECT_TYPES: List<EffectTypeMeta> = listOf(
    EffectTypeMeta("hypno_spiral", "Spiral"),
    EffectTypeMeta("hypno_rings", "Rings"),
    EffectTypeMeta("hypno_vortex", "Vortex"),
    EffectTypeMeta("hypno_pinwheel", "Pinwheel"),
    EffectTypeMeta("screen_noise", "Static"),
    EffectTypeMeta("glitch", "Glitch"),
    EffectTypeMeta("chromatic_aberration", "Chroma split"),
    EffectTypeMeta("vhs", "VHS"),
    EffectTypeMeta("scramble", "Scramble"),
    EffectTypeMeta("pixelate", "Pixelate"),
    EffectTypeMeta("blur", "Blur"),
    EffectTypeMeta("censor_bar", "Censor bar"),
    EffectTypeMeta("black_bar", "Black bar"),
    EffectTypeMeta("redacted_bar", "Redacted"),
    EffectTypeMeta("locked", "Locked"),
    EffectTypeMeta("clear", "Clear"),
    EffectTypeMeta("countdown", "Countdown"),
    EffectTypeMeta("type_to_unlock", "Type to unlock"),
    EffectTypeMeta("write_lines", "Write lines"),
    EffectTypeMeta("dvd_video", "DVD"),
    EffectTypeMeta("flash_card", "Flash card"),
    EffectTypeMeta("glitch_image", "Glitch image"),
    EffectTypeMeta("image_overlay", "Image"),
    EffectTypeMeta("screen_shutdown", "Screen shutdown"),
    EffectTypeMeta("tunnel_vision", "Tunnel vision"),
    EffectTypeMeta("double_vision", "Double vision"),
    EffectTypeMeta("word_rain", "Word rain"),
    EffectTypeMeta("heartbeat", "Heartbeat"),
    EffectTypeMeta("strobe_clear", "Strobe clear"),
    EffectTypeMeta("on_screen_display", "On-screen text"),
    EffectTypeMeta("video_overlay", "Video"),
    EffectTypeMeta("labelled_censor", "Labelled censor"),
    EffectTypeMeta("text_dynamics", "Text physics"),
    EffectTypeMeta("text_replacement", "Font replace"),
)

/** One line on what an effect type does, shown in its tile sheet; keyed by type. */
val BLURBS: Map<String, String> = mapOf(
    "censor_bar" to "a solid bar over what it covers",
    "redacted_bar" to "a redaction bar with a label",
    "pixelate" to "big pixels over what it covers",
    "blur" to "blurs what it covers",
    "scramble" to "shuffles tiles of what it covers",
    "locked" to "a lock card over what it covers",
    "clear" to "wipes other effects away where it lands",
    "strobe_clear" to "flickers other effects away",
    "hypno_spiral" to "a turning spiral over the screen",
    "flash_card" to "flashes a word over the screen",
    "type_to_unlock" to "covers the screen until a phrase is typed",
    "screen_shutdown" to "blanks the screen for a while",
)

/** The catalog label of [type], or [type] itself when it has none. */
fun labelForType(type: String): String = EFFECT_TYPES.firstOrNull { it.type == type }?.label ?: type

/** True for a library built-in (a user effect of the same name is not one). */
fun DropEffectFile.isBuiltIn(): Boolean = this in EffectLibraryImpl.BUILT_INS

/** A built-in shows its catalog label; a user effect shows the name it was saved under. */
fun labelFor(file: DropEffectFile): String = if (file.isBuiltIn()) labelForType(file.name) else file.name

/** The library's effect files: built-ins first until the library has been read. */
@Composable
fun rememberEffectFiles(): State<List<DropEffectFile>> =
    AppGraph.effectLibrary.effects.collectAsState(EffectLibraryImpl.BUILT_INS)

/** Every library effect as the pickers show it, with its on/off override and install state. */
@Composable
fun rememberEffectCatalog(): State<List<PickableEffect>> {
    val files = rememberEffectFiles()
    val settings = AppGraph.settingsRepository.settings.collectAsState(SettingsRepository.Settings())
    val overrides = AppGraph.profileRepository.effectOverrides.collectAsState(emptyMap())
    return remember {
        derivedStateOf {
            val ids = InstalledFx.ids(settings.value)
            files.value.map { e ->
                val summary = overrides.value[e.name] as? JsonObject
                // A "black_bar" type is looked up as "censor_bar".
                val category = CATEGORIES[if (e.type == "black_bar") "censor_bar" else e.type] ?: "overlay"
                val builtIn = e.isBuiltIn()
                PickableEffect(
                    name = e.name,
                    label = labelFor(e),
                    category = category,
                    risky = HighRiskFx.isRisky(e.name) || HighRiskFx.isRisky(e.type),
                    premium = e.type in PremiumFx.IDS,
                    // A missing or non-boolean "enabled" counts as enabled.
                    enabled = (summary?.get("enabled") as? JsonPrimitive)?.booleanOrNull != false,
                    // Built-ins come from the Marketplace shelf; a user's own file is always in.
                    installed = !builtIn || e.name in ids,
                    censor = category == "censor",
                    custom = !builtIn,
                    // Customised when the override holds some knob besides "enabled".
                    customised = summary?.any { it.key != "enabled" } ?: false,
                    type = e.type,
                )
            }
        }
    }
}
