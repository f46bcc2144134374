/*
 * Builds the knob lists that labelled censor styles offer and renders an editor that binds each
 * knob to one key of the spec's JSON form. LabelledSpecEditor encodes the spec into a JsonObject
 * and passes each knob the value under its key. On a change it merges the new raw value into that
 * object and decodes it back, so every edit makes a serializer round trip. LinesKnob keeps its own
 * text state for phrase lists, parses it with readLines, and reports only lists that are within
 * the limits and differ from the current value.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.model.CensorStyle
import com.ixlaren.drop.core.model.LabelledCensorSpec
import com.ixlaren.drop.core.model.LabelledParamsJson
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.theme.DropColors
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject

val labelledFont = Knob.Select(
    "font", "Font", null, listOf(
        "sans" to "Sans", "serif" to "Serif", "mono" to "Mono",
        "pixel" to "Pixel",
    )
)

// the knobs a labelled censor style offers
fun labelledCensorKnobs(style: CensorStyle): List<Knob> {
    // Caution tape returns early, so none of the edge, flood or tail knobs below apply to it.
    if (style == CensorStyle.CautionTape) {
        return listOf(
            Knob.Lines("phrases", "Text choices", blanks = false),
            labelledFont,
            Knob.Num("size", "Tape size", 0.5f..2f, "\u00D7", 2),
            Knob.Colour("colour", "Tape colour", false),
            Knob.Colour("text_colour", "Text colour", false),
            Knob.Bool("shadow", "Shadow"),
            Knob.Num("speed", "Speed", 0f..4f, "\u00D7", 2),
        )
    }

    val base: List<Knob> = listOf(
        Knob.Lines("phrases", "Text choices", blanks = false),
        labelledFont,
        Knob.Num("size", "Text size", 0.5f..2f, "\u00D7", 2),
        Knob.Colour("text_colour", "Text colour", false),
        Knob.Colour("colour", "Colour", false),
        Knob.Bool("shadow", "Text shadow"),
    )
    // dialog styles get no border or glow knobs
    val edge: List<Knob> = if (style.dialog) emptyList() else listOf(
        Knob.Px("border", "Border width", 0f..12f, false),
        Knob.Pct("glow", "Inner glow"),
        Knob.Px("glow_width", "Glow width", 0f..64f, false),
    )
    // glitch, blur and static get no background colour
    val flat = setOf(CensorStyle.Glitch, CensorStyle.Blur, CensorStyle.Static)
    val flood: List<Knob> = if (style in flat) emptyList()
        else listOf(Knob.Colour("background", "Background", false))
    // The dialog check comes first, so a dialog style gets the titles, buttons and cycle tail
    // whatever else it is. For example, a non-dialog Glitch style gets 6 base, 3 edge, 0 flood and
    // 2 tail knobs, 11 in all.
    return base + edge + flood + if (style.dialog) {
        listOf(
            Knob.Lines("titles", "Dialog titles", blanks = true),
            Knob.Lines("buttons", "Button choices", blanks = false),
            Knob.Bool("cycle", "Cycle variants"),
        )
    } else if (style == CensorStyle.Blur) {
        listOf(Knob.Px("blur", "Blur strength", 2f..200f, false))
    } else {
        listOf(
            Knob.Num("speed", "Speed", 0f..4f, "\u00D7", 2),
            Knob.Px("scale", "Pattern size", 4f..128f, false),
        )
    }
}

// one control per knob of the spec's style; a change replaces that key and decodes the spec again
@Composable
fun LabelledSpecEditor(spec: LabelledCensorSpec, onChange: (LabelledCensorSpec) -> Unit) {
    // A key that is absent from the encoded object gives the control a null value.
    val params = LabelledParamsJson.encodeToJsonElement(LabelledCensorSpec.serializer(), spec).jsonObject
    // The remembered lambda is rebuilt whenever params, the knob or onChange changes, so a merge
    // always starts from the current spec. Only the first control gets edge set to true.
    labelledCensorKnobs(spec.style).forEachIndexed { i, knob ->
        KnobControl(
            knob = knob, value = params[knob.key], edge = i == 0,
            onChange = remember(params, knob, onChange) {
                { raw ->
                    onChange(
                        LabelledParamsJson.decodeFromJsonElement(
                            LabelledCensorSpec.serializer(),
                            JsonObject(params + (knob.key to raw)),
                        )
                    )
                }
            },
            {},
            {},
        )
    }
}

// edits a list of phrases as one line of text per entry
@Composable
fun LinesKnob(lines: Knob.Lines, value: JsonArray?, onChange: (List<String>) -> Unit) {
    // Elements that are not primitives are dropped, and a null array reads as empty.
    val list: List<String> = value?.mapNotNull { (it as? JsonPrimitive)?.content } ?: emptyList()
    // The state is keyed on the knob key, so the raw text, with its spacing and blank lines,
    // survives recomposition and is reset only for a different knob.
    var text: String by remember(lines.key) { mutableStateOf(list.joinToString("\n")) }
    var over: Boolean by remember { mutableStateOf(false) }
    // Text is replaced only when the incoming list differs from what the current text parses to.
    // With blanks off, "a\n\nb" reads as [a, b] and matches [a, b], so a user's blank line stays.
    LaunchedEffect(list) {
        if (list != readLines(text, lines.blanks)) {
            text = list.joinToString("\n")
        }
    }
    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        DropTextField(
            value = text,
            onValueChange = remember(lines, onChange, list) {
                { raw ->
                    text = raw
                    val read = readLines(raw, lines.blanks)
                    val size = read.sumOf { it.length }
                    // A list over the limits is shown but not reported, so the spec keeps the last
                    // accepted list. An unchanged list skips onChange.
                    over = read.size > PHRASE_LIMIT || size > PHRASE_TOTAL
                    if (!over && read != list) {
                        onChange(read)
                    }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = lines.label,
            singleLine = false,
        )
        Text(
            text = when {
                // The over warning takes priority, then the buttons key, then blanks.
                over -> "Text limit exceeded"
                lines.key == "buttons" -> "Random each variant"
                lines.blanks -> "Matching line numbers"
                else -> "Random per detection"
            },
            color = if (over) DropColors.Err else DropColors.Mut,
        )
    }
}

// trimmed lines; with keepBlanks blank lines stay, unless every line is blank
fun readLines(text: String, keepBlanks: Boolean): List<String> {
    // CRLF is normalised before splitting, and empty text splits to one empty line.
    val lines: List<String> = text.replace("\r\n", "\n").split('\n').map { it.trim() }
    return when {
        // For example, "a\n\n b " gives [a, "", b] with keepBlanks and [a, b] without it, while
        // "\n \n" gives [] either way.
        keepBlanks -> if (lines.any { it.isNotEmpty() }) lines else emptyList()
        else -> lines.filter { it.isNotEmpty() }
    }
}
