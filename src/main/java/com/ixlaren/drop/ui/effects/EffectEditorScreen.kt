/*
 * Shows a full-screen editor that creates a new named effect or edits an existing one, holding a
 * working copy of its spec and returning the result through onSave. EffectEditorScreen picks the
 * effect type, seeds the spec from the file or from defaultSpec, and tracks whether the name or
 * spec has changed so that back navigation can ask before discarding. SpecEditor dispatches on the
 * spec's class to a set of controls, and each control sends a modified copy of the spec back
 * through its set callback into the screen's state. In create mode, saving under a name already in
 * the effect library first asks before overwriting.
 */
package com.ixlaren.drop.ui.effects

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.toParams
import com.ixlaren.drop.core.model.toSpec
import com.ixlaren.drop.core.model.typeName
import com.ixlaren.drop.ui.components.ColourEditor
import com.ixlaren.drop.ui.components.ConfirmDialog
import com.ixlaren.drop.ui.components.DropDivider
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.LabeledSlider
import com.ixlaren.drop.ui.components.SecondsField
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.components.SwitchRow
import com.ixlaren.drop.ui.theme.DropColors
import java.util.Locale
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.map

/**
 * Font keys and display labels are parallel lists matched by index, so an entry added to one needs
 * its partner at the same position in the other.
 */
val FLASH_FONT_KEYS = listOf("sans", "serif", "mono", "pixel")
val FLASH_FONT_LABELS = listOf("Arial (sans)", "Times (serif)", "Consolas (mono)", "Pixel (retro)")
/**
 * Fit keys pair with IMAGE_FIT_LABELS by index, just as the font lists do.
 */
val IMAGE_FIT_KEYS = listOf("cover", "contain", "stretch", "tile")
val IMAGE_FIT_LABELS = listOf("Cover (crop)", "Contain (letterbox)", "Stretch", "Tile")
/**
 * Focus keys pair with TUNNEL_FOCUS_LABELS by index; the "word" and "body_part" keys also decide
 * which extra text field the tunnel editor shows.
 */
val TUNNEL_FOCUS_KEYS  = listOf("centre", "word", "body_part")
val TUNNEL_FOCUS_LABELS = listOf("Screen centre", "Last seen word (OCR)", "Last seen body part")

/**
 * Standalone effect editor. [file] non-null → edit mode (carries the file name);
 * null → create mode for [createType].
 */
@Composable
fun EffectEditorScreen(
    file: DropEffectFile?,
    createType: String?,
    onSave: (DropEffectFile) -> Unit,
    onClose: () -> Unit,
) {
    // The file's own type wins, then the requested create type, and "censor_bar" is used only when
    // both are null.
    val type = file?.type ?: createType ?: "censor_bar"
    // Keyed on the file name, so passing a different file resets the name, while recompositions
    // for the same file keep what was typed.
    var name by remember(file?.name) { mutableStateOf(file?.name ?: "") }
    // Remembered once per file so it stays a fixed baseline for the dirty check; it is null when
    // the stored file cannot be turned into a spec or defaultSpec does not know the type.
    val initialSpec = remember(file?.name) { file?.toSpec() ?: defaultSpec(type) }
    // Working copy that every editor control replaces with a new spec; it starts as the same value
    // as initialSpec, so a fresh screen is not dirty.
    var spec: EffectSpec? by remember(file?.name) { mutableStateOf(initialSpec) }
    // Holds the validation message shown under the name field; typing in that field clears it.
    var error by remember { mutableStateOf<String?>(null) }

    // Names of every effect already in the library, collected as a set; until the flow emits, the
    // set is empty, so a save in that window skips the overwrite prompt.
    val existingNames by remember {
        AppGraph.effectLibrary.effects.map { files -> files.map { it.name }.toSet() }
    }.collectAsState(initial = emptySet<String>())
    // A non-null value here is the file waiting for overwrite confirmation, and it also shows the
    // dialog below.
    var overwriteCandidate by remember { mutableStateOf<DropEffectFile?>(null) }
    var confirmDiscard by remember { mutableStateOf(false) }

    // Uses equality on specs, so a slider dragged away and back to exactly its starting value no
    // longer counts as a change.
    val dirty = spec != initialSpec || name != (file?.name ?: "")
    // Shared by the header arrow and the system back gesture, so both ask before dropping edits
    // and close at once when nothing changed.
    val back: () -> Unit = { if (dirty) confirmDiscard = true else onClose() }
    // Catches system back while this screen is composed and sends it through the same dirty check
    // as the arrow.
    BackHandler { back() }

    Column(modifier = Modifier.fillMaxSize().background(DropColors.Black, RectangleShape).imePadding()) {
        // Header: back + effect icon + type, Save right.
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = back) { Text("←") }
            EffectIcon(type, Modifier.padding(end = 8.dp))
            Text(
                type.uppercase(Locale.US),
                style = MaterialTheme.typography.labelMedium,
                color = DropColors.White,
                modifier = Modifier.weight(1f),
            )
            // Saving needs a non-null spec and a non-blank trimmed name; the stored type comes
            // from typeName of the spec rather than from the type chosen above, and params are
            // serialised with toParams.
            TextButton(
                onClick = {
                    val s = spec ?: return@TextButton
                    val n = name.trim()
                    if (n.isEmpty()) { error = "Give it a name first, hon."; return@TextButton }
                    val new = DropEffectFile(type = typeName(s), name = n, params = s.toParams())
                    when {
                        // Edit mode saves straight away, because the name field is disabled and
                        // the name is that file's own existing name.
                        file != null -> onSave(new)
                        // In create mode a clash with an existing name waits for confirmation,
                        // e.g. typing " Spiral " when "Spiral" exists leads to the dialog.
                        n in existingNames -> overwriteCandidate = new
                        else -> onSave(new)
                    }
                },
            ) { Text("Save") }
        }
        DropDivider()

        // Scrollable body.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp)
                .navigationBarsPadding(),
        ) {
            Spacer(Modifier.height(14.dp))
            // The name field is locked in edit mode, so an existing effect cannot be renamed here;
            // any edit also clears the error.
            DropTextField(
                value = name,
                onValueChange = { name = it; error = null },
                label = "name",
                placeholder = "Gooner spiral",
                enabled = file == null,
            )
            // Shown only after a failed save attempt, and removed by the next edit to the name.
            error?.let {
                Spacer(Modifier.height(8.dp))
                Text(it, color = DropColors.Red, style = MaterialTheme.typography.bodySmall)
            }

            SectionLabel("➜ do the thing")
            // Copied into a local val so the null check can smart-cast, which a delegated var does
            // not allow.
            val s = spec
            // A null spec means the type has no editor, so only the name can be seen and Save does
            // nothing.
            if (s == null) {
                Text(
                    "“$type” isn't editable in this build.",
                    color = DropColors.Faint,
                    style = MaterialTheme.typography.bodySmall,
                )
            } else {
                // Each control hands back a whole new spec, which replaces the working copy and
                // feeds the dirty check.
                SpecEditor(s) { spec = it }
            }
            Spacer(Modifier.height(32.dp))
        }
    }

    // Local copy so the null check can smart-cast the delegated state.
    val dup = overwriteCandidate
    if (dup != null) {
        // Confirming only calls onSave with the pending file; overwriteCandidate is reset here
        // only through onDismiss.
        ConfirmDialog(
            title = "Overwrite effect",
            text = "“${dup.name}” already exists. Overwrite it?",
            confirmLabel = "Overwrite",
            onConfirm = { onSave(dup) },
            onDismiss = { overwriteCandidate = null },
        )
    }
    // Shown only when back was pressed with unsaved changes; confirming closes without saving.
    if (confirmDiscard) {
        ConfirmDialog(
            title = "Discard changes",
            text = "Discard unsaved changes?",
            confirmLabel = "Discard",
            onConfirm = onClose,
            onDismiss = { confirmDiscard = false },
        )
    }
}

// Colour filters carry their own defaults; other known types get a fresh spec, unknown ones none.
private fun defaultSpec(type: String): EffectSpec? =
    FilterSpec.defaults.firstOrNull { it.type == type } ?: when (type) {
        "censor_bar" -> EffectSpec.BlackBar()
        "black_bar" -> EffectSpec.BlackBar()
        "locked" -> EffectSpec.Locked()
        "dvd_video" -> EffectSpec.DvdVideo()
        "redacted_bar" -> EffectSpec.RedactedBar()
        "screen_shutdown" -> EffectSpec.ScreenShutdown()
        "screen_noise" -> EffectSpec.ScreenNoise()
        "image_overlay" -> EffectSpec.ImageOverlay("")
        "hypno_spiral" -> EffectSpec.HypnoSpiral()
        "hypno_vortex" -> EffectSpec.HypnoVortex()
        "hypno_rings" -> EffectSpec.HypnoRings()
        "hypno_pinwheel" -> EffectSpec.HypnoPinwheel()
        "countdown" -> EffectSpec.Countdown()
        "flash_card" -> EffectSpec.FlashCard()
        "scramble" -> EffectSpec.Scramble()
        "type_to_unlock" -> EffectSpec.TypeToUnlock()
        "blur" -> EffectSpec.Blur()
        "vhs" -> EffectSpec.Vhs()
        "glitch" -> EffectSpec.Glitch()
        "chromatic_aberration" -> EffectSpec.ChromaticAberration()
        "pixelate" -> EffectSpec.Pixelate()
        "glitch_image" -> GlitchImageSpec()
        "tunnel_vision" -> EffectSpec.TunnelVision()
        "double_vision" -> EffectSpec.DoubleVision()
        "word_rain" -> EffectSpec.WordRain()
        "heartbeat" -> EffectSpec.Heartbeat()
        "clear" -> EffectSpec.Clear()
        "strobe_clear" -> EffectSpec.StrobeClear()
        "on_screen_display" -> EffectSpec.OnScreenDisplay()
        "video_overlay" -> EffectSpec.VideoOverlay("", 1f)
        else -> null
    }

/** Every effect's knobs. Hypnos carry shared colour1/2 +
 *  opacity/thickness; FlashCard's phrase list rides a one-per-line field. */
@Composable
fun SpecEditor(spec: EffectSpec, set: (EffectSpec) -> Unit) {
    // Local alias of the spec, used as the when subject so that each branch smart-casts it.
    val v = spec
    Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
        // Branches are tried in order, so any spec that is also a FilterSpec or LabelledCensorSpec
        // goes to that shared editor before the concrete cases below; a class with no branch falls
        // to else and shows no controls.
        when (v) {
            is FilterSpec -> FilterSpecEditor(v, set)
            is LabelledCensorSpec -> LabelledSpecEditor(v, set)
            is EffectSpec.BlackBar -> {
                // Every change is made with copy() on the immutable spec and sent up through set,
                // never by changing the spec in place.
                ColourEditor("colour", v.colour) { set(v.copy(colour = it)) }
                LabeledSlider("border", v.borderPx, { set(v.copy(borderPx = it)) }, 0f..24f,
                    format = { it.roundToInt().toString() })
                // The border colour picker shows only while the border width is above zero; the
                // stored colour is kept when the width goes back to 0.
                if (v.borderPx > 0) ColourEditor("border colour", v.borderColour) { set(v.copy(borderColour = it)) }
            }
            is EffectSpec.HypnoSpiral -> {
                // The four hypno types repeat the same colour, opacity and thickness controls, and
                // thickness cannot go below 0.05.
                ColourEditor("colour 1", v.colour1) { set(v.copy(colour1 = it)) }
                ColourEditor("colour 2", v.colour2) { set(v.copy(colour2 = it)) }
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
                LabeledSlider("thickness", v.thickness, { set(v.copy(thickness = it)) }, 0.05f..1f)
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
            }
            is EffectSpec.HypnoVortex -> {
                ColourEditor("colour 1", v.colour1) { set(v.copy(colour1 = it)) }
                ColourEditor("colour 2", v.colour2) { set(v.copy(colour2 = it)) }
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
                LabeledSlider("thickness", v.thickness, { set(v.copy(thickness = it)) }, 0.05f..1f)
                // The slider stores a float and only its label is rounded, so a value of 3.4 shows
                // as "3" but is saved as 3.4.
                LabeledSlider("arms", v.arms, { set(v.copy(arms = it)) }, 1f..12f,
                    format = { it.roundToInt().toString() })
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
                // Inward appears only for vortex and rings; spiral and pinwheel have no such
                // switch.
                SwitchRow("Inward", v.inward, { set(v.copy(inward = it)) })
            }
            is EffectSpec.HypnoRings -> {
                ColourEditor("colour 1", v.colour1) { set(v.copy(colour1 = it)) }
                ColourEditor("colour 2", v.colour2) { set(v.copy(colour2 = it)) }
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
                LabeledSlider("thickness", v.thickness, { set(v.copy(thickness = it)) }, 0.05f..1f)
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
                SwitchRow("Inward", v.inward, { set(v.copy(inward = it)) })
            }
            is EffectSpec.HypnoPinwheel -> {
                ColourEditor("colour 1", v.colour1) { set(v.copy(colour1 = it)) }
                ColourEditor("colour 2", v.colour2) { set(v.copy(colour2 = it)) }
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
                LabeledSlider("thickness", v.thickness, { set(v.copy(thickness = it)) }, 0.05f..1f)
                // Blade count, like the vortex arm count, is a float that is rounded only for
                // display.
                LabeledSlider("blades", v.blades, { set(v.copy(blades = it)) }, 1f..24f,
                    format = { it.roundToInt().toString() })
                LabeledSlider("curve", v.curve, { set(v.copy(curve = it)) }, 0f..1f)
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
            }
            is GlitchImageSpec -> {
                // Glitch-image settings are edited by their own composable, which receives the
                // same set callback.
                GlitchImageControls(v, set)
            }
            is EffectSpec.FlashCard -> {
                // One phrase per line; the raw text is kept locally while typing.
                val phraseText = remember(v.phrases) { mutableStateOf(v.phrases.joinToString("\n")) }
                // Single word for the flash card, edited beside the list of phrases below.
                DropTextField(
                    value = v.word, onValueChange = { set(v.copy(word = it)) },
                    label = "word", placeholder = "SLEEP",
                )
                // The typed text is held in phraseText and split on newlines into phrases; joining
                // the split list gives the same text back, so a trailing newline is kept, e.g.
                // "a\n" becomes ["a", ""], and an empty field saves a single empty phrase.
                DropTextField(
                    value = phraseText.value,
                    onValueChange = {
                        phraseText.value = it
                        set(v.copy(phrases = it.split("\n")))
                    },
                    label = "or one of (one per line)",
                    placeholder = "one is picked at random each fire",
                    singleLine = false,
                )
                // An unknown font key gives index -1, which is coerced to 0, so the first label
                // shows while the stored key stays unchanged until a label is picked; the picked
                // label is then turned back into a key by its index.
                DropSelect("font", FLASH_FONT_LABELS[FLASH_FONT_KEYS.indexOf(v.font).coerceAtLeast(0)],
                    FLASH_FONT_LABELS, { l -> set(v.copy(font = FLASH_FONT_KEYS[FLASH_FONT_LABELS.indexOf(l)])) })
                // Text size runs from 24 to 400 and is shown as a whole number.
                LabeledSlider("text size", v.size, { set(v.copy(size = it)) }, 24f..400f,
                    format = { it.roundToInt().toString() })
                // A null textColor stands for automatic colour; turning the switch off restores
                // the previous colour or seeds "#ff00cc".
                val autoColour = v.textColor == null
                SwitchRow("Auto text colour", autoColour, {
                    set(v.copy(textColor = if (it) null else (v.textColor ?: HexColor("#ff00cc"))))
                })
                if (!autoColour) {
                    // The !! depends on autoColour being false, which is true only when textColor
                    // is non-null in this same composition.
                    ColourEditor("text colour", v.textColor!!) { set(v.copy(textColor = it)) }
                }
                ColourEditor("background", v.bg) { set(v.copy(bg = it)) }
                // A null from the seconds field, such as text that is not a number, leaves the
                // duration as it was.
                SecondsField(v.durationMs, { it?.let { ms -> set(v.copy(durationMs = ms)) } })
            }
            is EffectSpec.Countdown -> {
                // Countdown and Locked both have a label, text colour and blur-underneath switch.
                DropTextField(v.label, { set(v.copy(label = it)) }, label = "label", placeholder = "Take a break")
                ColourEditor("text colour", v.textColour) { set(v.copy(textColour = it)) }
                SwitchRow("Blur underneath", v.blurUnder, { set(v.copy(blurUnder = it)) })
            }
            is EffectSpec.WordRain -> {
                // Word rain uses the same font key mapping as the flash card, with a smaller size
                // range of 16 to 256.
                DropTextField(v.word, { set(v.copy(word = it)) }, label = "word", placeholder = "obey")
                DropSelect("font", FLASH_FONT_LABELS[FLASH_FONT_KEYS.indexOf(v.font).coerceAtLeast(0)],
                    FLASH_FONT_LABELS, { l -> set(v.copy(font = FLASH_FONT_KEYS[FLASH_FONT_LABELS.indexOf(l)])) })
                LabeledSlider("text size", v.size, { set(v.copy(size = it)) }, 16f..256f,
                    format = { it.roundToInt().toString() })
                ColourEditor("colour", v.colour) { set(v.copy(colour = it)) }
                LabeledSlider("fall speed", v.speed, { set(v.copy(speed = it)) }, 0f..8f)
                LabeledSlider("density", v.density, { set(v.copy(density = it)) }, 0f..1f)
            }
            is EffectSpec.ImageOverlay -> {
                // The asset is a plain file name and is not checked here to see whether the file
                // exists.
                DropTextField(v.asset, { set(v.copy(asset = it)) }, label = "asset",
                    placeholder = "image.png (file name in the effects folder)")
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
                // Shows and tests effectiveFit but writes to fit, so picking a label always stores
                // an explicit fit key.
                DropSelect("fit", IMAGE_FIT_LABELS[IMAGE_FIT_KEYS.indexOf(v.effectiveFit).coerceAtLeast(0)],
                    IMAGE_FIT_LABELS, { l -> set(v.copy(fit = IMAGE_FIT_KEYS[IMAGE_FIT_LABELS.indexOf(l)])) })
                // Tile scale is shown only for the tile fit; its value is kept while another fit
                // is chosen.
                if (v.effectiveFit == "tile") LabeledSlider("tile scale", v.scale, { set(v.copy(scale = it)) }, 0.1f..4f)
                SwitchRow("Fade at edges", v.fadeEdges, { set(v.copy(fadeEdges = it)) })
                // Overflow is read once so that grow() can copy it while changing one side.
                val o = v.overflow
                // Side codes map 0 to right, 1 to left, 2 to top and anything else to bottom,
                // which is not the order of the sliders below.
                fun grow(side: Int, nv: Float) = set(v.copy(overflow = when (side) {
                    0 -> o.copy(right = nv); 1 -> o.copy(left = nv); 2 -> o.copy(top = nv); else -> o.copy(bottom = nv)
                }))
                // Shows a 0..1 fraction as a whole percent, e.g. 0.254 is shown as "25%".
                val percent: (Float) -> String = { "${(it * 100).roundToInt()}%" }
                LabeledSlider("grow left", o.left, { grow(1, it) }, 0f..1f, format = percent)
                LabeledSlider("grow right", o.right, { grow(0, it) }, 0f..1f, format = percent)
                LabeledSlider("grow up", o.top, { grow(2, it) }, 0f..1f, format = percent)
                LabeledSlider("grow down", o.bottom, { grow(3, it) }, 0f..1f, format = percent)
            }
            is EffectSpec.Locked -> {
                DropTextField(v.label, { set(v.copy(label = it)) }, label = "label", placeholder = "Not permitted")
                ColourEditor("text colour", v.textColour) { set(v.copy(textColour = it)) }
                SwitchRow("Blur underneath", v.blurUnder, { set(v.copy(blurUnder = it)) })
                SwitchRow("Text shadow", v.textShadow, { set(v.copy(textShadow = it)) })
                // A null icon asset is shown as an empty field, and blank input is stored back as
                // null.
                DropTextField(v.iconAsset ?: "", { set(v.copy(iconAsset = it.ifBlank { null })) },
                    label = "icon asset", placeholder = "lock.png (blank = built-in lock)")
            }
            is EffectSpec.ScreenShutdown -> {
                // Multi-line message, then a slider for how long the shutdown lasts.
                DropTextField(v.message, { set(v.copy(message = it)) }, label = "message", singleLine = false)
                // Log-scaled slider over 1 s..300 s.
                val range = 1f..300f
                // The slider holds a 0..1 fraction produced by logFraction; each change is turned
                // back with logValue and rounded to whole seconds, and the label uses the same
                // conversion so that it matches the stored value.
                LabeledSlider("unblock duration", logFraction(v.unblockSeconds.toFloat(), range),
                    { set(v.copy(unblockSeconds = logValue(it, range).roundToInt())) }, 0f..1f,
                    format = { "${logValue(it, range).roundToInt()} s" })
            }
            is EffectSpec.RedactedBar -> {
                // Redacted bar has only its label text.
                DropTextField(v.label, { set(v.copy(label = it)) }, label = "label", placeholder = "[REDACTED]")
            }
            is EffectSpec.DvdVideo -> {
                // Word, colour, size and speed for the moving text.
                DropTextField(v.word, { set(v.copy(word = it)) }, label = "word", placeholder = "DVD")
                ColourEditor("colour", v.colour) { set(v.copy(colour = it)) }
                LabeledSlider("size", v.size, { set(v.copy(size = it)) }, 16f..240f,
                    format = { it.roundToInt().toString() })
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
            }
            is EffectSpec.ScreenNoise -> {
                // The labels "amount" and "grain" edit the fields intensity and scale.
                LabeledSlider("amount", v.intensity, { set(v.copy(intensity = it)) }, 0f..1f)
                LabeledSlider("grain", v.scale, { set(v.copy(scale = it)) }, 1f..32f,
                    format = { it.roundToInt().toString() })
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
            }
            is EffectSpec.Blur -> LabeledSlider("radius", v.radiusPx, { set(v.copy(radiusPx = it)) }, 2f..64f,
                format = { it.roundToInt().toString() })
            is EffectSpec.Vhs -> {
                // VHS intensity and scanlines both run from 0 to 1.
                LabeledSlider("intensity", v.intensity, { set(v.copy(intensity = it)) }, 0f..1f)
                LabeledSlider("scanlines", v.scanlines, { set(v.copy(scanlines = it)) }, 0f..1f)
            }
            is EffectSpec.Clear -> LabeledSlider("feather", v.feather, { set(v.copy(feather = it)) }, 0f..96f,
                format = { it.roundToInt().toString() })
            is EffectSpec.Glitch -> {
                // Glitch and chromatic aberration share the 0 to 4 speed range used by most
                // animated effects here.
                LabeledSlider("intensity", v.intensity, { set(v.copy(intensity = it)) }, 0f..1f)
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
            }
            is EffectSpec.ChromaticAberration -> {
                // Strength is a 0 to 1 fraction.
                LabeledSlider("strength", v.strength, { set(v.copy(strength = it)) }, 0f..1f)
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
            }
            is EffectSpec.Pixelate -> LabeledSlider("block size", v.blockPx, { set(v.copy(blockPx = it)) }, 4f..96f,
                format = { it.roundToInt().toString() })
            is EffectSpec.Scramble -> {
                // Block size runs from 8 to 128 and is shown as a whole number.
                LabeledSlider("block size", v.blockSize, { set(v.copy(blockSize = it)) }, 8f..128f,
                    format = { it.roundToInt().toString() })
                LabeledSlider("speed", v.speed, { set(v.copy(speed = it)) }, 0f..4f)
            }
            is EffectSpec.StrobeClear -> {
                // Rate is shown to one decimal place with the default locale, e.g. 12.34 is shown
                // as "12.3", and some locales use a decimal comma.
                LabeledSlider("rate", v.hz, { set(v.copy(hz = it)) }, 0.1f..60f,
                    format = { "%.1f".format(it) })
                // Writes the top flag of the spec.
                SwitchRow("Always on top", v.top, { set(v.copy(top = it)) })
            }
            is EffectSpec.Heartbeat -> {
                // Heart rate runs from 20 to 240 and is shown as a whole number.
                LabeledSlider("heart rate", v.bpm, { set(v.copy(bpm = it)) }, 20f..240f,
                    format = { it.roundToInt().toString() })
                LabeledSlider("zoom punch", v.zoom, { set(v.copy(zoom = it)) }, 0f..1f)
                LabeledSlider("vignette", v.vignette, { set(v.copy(vignette = it)) }, 0f..1f)
                LabeledSlider("smoothness", v.smoothness, { set(v.copy(smoothness = it)) }, 0f..1f)
                // The volume slider below stays visible and editable while the thump sound is off.
                SwitchRow("Thump sound", v.sound, { set(v.copy(sound = it)) })
                LabeledSlider("volume", v.volume, { set(v.copy(volume = it)) }, 0f..1f)
            }
            is EffectSpec.DoubleVision -> {
                // The labels "separation", "drift" and "ghosts" edit strength, speed and opacity.
                LabeledSlider("separation", v.strength, { set(v.copy(strength = it)) }, 0f..1f)
                LabeledSlider("drift", v.speed, { set(v.copy(speed = it)) }, 0f..8f)
                LabeledSlider("ghosts", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
            }
            is EffectSpec.TunnelVision -> {
                // The label "breathe" edits the speed field, with a range of 0 to 8.
                LabeledSlider("intensity", v.intensity, { set(v.copy(intensity = it)) }, 0f..1f)
                LabeledSlider("breathe", v.speed, { set(v.copy(speed = it)) }, 0f..8f)
                // Uses the same index mapping and coercion to 0 as the font picker, so an unknown
                // focus shows "Screen centre".
                DropSelect("focus", TUNNEL_FOCUS_LABELS[TUNNEL_FOCUS_KEYS.indexOf(v.focus).coerceAtLeast(0)],
                    TUNNEL_FOCUS_LABELS, { l -> set(v.copy(focus = TUNNEL_FOCUS_KEYS[TUNNEL_FOCUS_LABELS.indexOf(l)])) })
                // Shown only for word focus; the word is kept when focus changes.
                if (v.focus == "word") DropTextField(v.word, { set(v.copy(word = it)) },
                    label = "word", placeholder = "word or phrase to hunt in on-screen text")
                // Shown only for body-part focus; its placeholder says "*" matches any part.
                if (v.focus == "body_part") DropTextField(v.part, { set(v.copy(part = it)) },
                    label = "body part", placeholder = "* = any")
            }
            is EffectSpec.VideoOverlay -> {
                // Asset name plus opacity, with none of the fit or edge options that the image
                // overlay has.
                DropTextField(v.asset, { set(v.copy(asset = it)) }, label = "asset",
                    placeholder = "loop.webm (file name in the effects folder)")
                LabeledSlider("opacity", v.opacity, { set(v.copy(opacity = it)) }, 0f..1f)
            }
            is EffectSpec.TypeToUnlock -> {
                // Unlike the flash card, the text is rebuilt from the list on every composition;
                // because split and join undo each other, blank lines and a trailing newline still
                // survive.
                DropTextField(v.phrases.joinToString("\n"), { set(v.copy(phrases = it.split("\n"))) },
                    label = "phrases (one per line)", placeholder = "i will behave", singleLine = false)
                // The cover and the text each have their own colour, and blur runs from 0 to 64.
                ColourEditor("cover colour", v.colour) { set(v.copy(colour = it)) }
                ColourEditor("text colour", v.textColour) { set(v.copy(textColour = it)) }
                LabeledSlider("blur", v.blur, { set(v.copy(blur = it)) }, 0f..64f,
                    format = { it.roundToInt().toString() })
            }
            else -> Unit
        }
    }
}
