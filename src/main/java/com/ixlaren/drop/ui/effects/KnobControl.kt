package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.ui.components.ColourEditor
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.DropTextField
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.SwitchRow
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.hairlineTop
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlin.math.exp
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.floatOrNull

/** At most this many lines in a phrase list (labelled censor text choices). */
const val PHRASE_LIMIT = 64

/** At most this many characters over all lines of a phrase list: 256 per line. */
const val PHRASE_TOTAL = PHRASE_LIMIT * 256

/** A 0..1 slider position mapped onto [range] on a log scale; the range must start above 0. */
fun logValue(position: Float, range: ClosedFloatingPointRange<Float>): Float {
    val lo = ln(range.start)
    return exp(lo + position.coerceIn(0f, 1f) * (ln(range.endInclusive) - lo))
}

/** The slider position of [value] on the log scale of [range]; the inverse of [logValue]. */
fun logFraction(value: Float, range: ClosedFloatingPointRange<Float>): Float {
    val lo = ln(range.start)
    return ((ln(value.coerceIn(range.start, range.endInclusive)) - lo) / (ln(range.endInclusive) - lo)).coerceIn(0f, 1f)
}

/** Rounds [value] to the nearest multiple of [step]; a step of 0 leaves it as it is. */
fun snap(value: Float, step: Float): Float = if (step > 0f) (value / step).roundToInt() * step else value

/** A whole step is written as an integer, anything else as a float. */
fun numberJson(value: Float, step: Float): JsonPrimitive =
    if (step >= 1f && step % 1f == 0f) JsonPrimitive(value.roundToInt()) else JsonPrimitive(value)

/**
 * One control for one [knob]. [value] is the knob's current JSON value (null when unset);
 * [edge] marks the first control of a list, which draws no hairline above it. [onChange] gets the
 * new value, [onHaptic] fires when a control is grabbed, and [onReset] gets null when an "auto"
 * colour is picked.
 */
@Composable
fun KnobControl(
    knob: Knob,
    value: JsonElement?,
    edge: Boolean,
    onChange: (JsonElement) -> Unit,
    onHaptic: () -> Unit,
    onReset: (JsonElement?) -> Unit,
) {
    val prim = value as? JsonPrimitive
    Column(Modifier.fillMaxWidth().then(if (edge) Modifier else Modifier.hairlineTop()).padding(vertical = 4.dp)) {
        when (knob) {
            is Knob.Pct -> SliderRow(
                knob.label, prim?.floatOrNull ?: 0f, 0f..1f, { onChange(JsonPrimitive(it)) },
                format = { "${(it * 100).roundToInt()}%" },
            )
            is Knob.Px -> if (knob.log) {
                SliderRow(
                    knob.label, logFraction(prim?.floatOrNull ?: knob.range.start, knob.range), 0f..1f,
                    pxChangeListenerLambda(onChange, knob), format = formatKnobLambda(knob),
                )
            } else {
                SliderRow(
                    knob.label, (prim?.floatOrNull ?: knob.range.start).coerceIn(knob.range), knob.range,
                    { onChange(JsonPrimitive(it.roundToInt().toFloat())) }, format = { "${it.roundToInt()} px" },
                )
            }
            is Knob.Num -> {
                val current = (prim?.floatOrNull ?: knob.minimum ?: knob.range.start).coerceIn(knob.range)
                if (knob.log) {
                    SliderRow(
                        knob.label, logFraction(current, knob.range), 0f..1f,
                        numChangeListenerLambda(onChange, knob), format = formatKnobLambda(knob),
                    )
                } else {
                    // The minimum keeps a value the effect can't run with (0 bpm, 0 Hz) off the knob.
                    val write = numStepChangeListenerLambda(onChange, knob)
                    SliderRow(
                        knob.label, current, knob.range, { write(it.coerceAtLeast(knob.minimum ?: it)) },
                        format = { knob.format(snap(it, knob.step)) },
                    )
                }
            }
            is Knob.Seconds -> Row(verticalAlignment = Alignment.CenterVertically) {
                Text(knob.label, Modifier.weight(1f), style = FrostType.body, color = DropColors.Tx)
                secondsKnobContent(prim?.floatOrNull ?: knob.range.start, knob) { onChange(JsonPrimitive(it)) }()
            }
            is Knob.Bool -> SwitchRow(knob.label, prim?.booleanOrNull ?: false, { onChange(JsonPrimitive(it)) })
            is Knob.Text -> DropTextField(
                prim?.contentOrNull ?: "", textChangeListenerLambda(onChange, knob),
                label = knob.label, singleLine = !knob.multiline,
            )
            is Knob.Colour -> {
                val colour = prim?.contentOrNull?.let(::HexColor)
                // An auto colour is no value at all; the effect then picks its own.
                if (knob.autoOption) {
                    SwitchRow("auto ${knob.label}", colour == null, { auto ->
                        if (auto) onReset(null) else onChange(JsonPrimitive("#ffffff"))
                    })
                }
                if (colour != null || !knob.autoOption) {
                    ColourKnob(knob, colour ?: HexColor("#ffffff"), edge, colorKnobLambda(onChange), onHaptic)
                }
            }
            is Knob.Select -> {
                val shown = knob.options.firstOrNull { it.first == prim?.contentOrNull }?.second
                    ?: knob.options.firstOrNull()?.second.orEmpty()
                DropSelect(knob.label, shown, knob.options.map { it.second }, { picked ->
                    knob.options.firstOrNull { it.second == picked }?.let { onChange(JsonPrimitive(it.first)) }
                })
                if (knob.description != null) Text(knob.description, style = FrostType.note, color = DropColors.Mut)
            }
            is Knob.Lines -> LinesKnob(knob, value as? JsonArray) { lines ->
                onChange(JsonArray(lines.map(::JsonPrimitive)))
            }
            is Knob.Phrases -> PhrasesKnob(knob, value as? JsonArray) { list ->
                // An empty list is written as no value, so the effect's own default applies.
                if (list == null) onReset(null) else onChange(JsonArray(list.map(::JsonPrimitive)))
            }
            Knob.Asset -> DropTextField(
                prim?.contentOrNull ?: "", { onChange(JsonPrimitive(it.trim())) },
                label = "image", placeholder = "file name in the effects folder",
            )
        }
    }
}

/** A colour knob: the swatches and hex field of [ColourEditor] under the knob's label. */
@Composable
fun ColourKnob(
    knob: Knob.Colour,
    value: HexColor,
    edge: Boolean,
    onChange: (HexColor) -> Unit,
    onHaptic: () -> Unit,
) {
    ColourEditor(knob.label, value, if (edge) Modifier else Modifier.padding(top = 4.dp), onChange)
}

/**
 * A typed seconds value limited to [range]. The draft text is committed when the field loses
 * focus ([SecondsFocusHandler]); while unfocused it follows [seconds] ([SecondsInputDraftSync]).
 */
@Composable
fun SecondsInput(
    seconds: Float,
    range: ClosedFloatingPointRange<Float>,
    onCommit: (Float) -> Unit,
    modifier: Modifier = Modifier,
) {
    val focused = remember { mutableStateOf(false) }
    val draft = remember { mutableStateOf(seconds.toString().removeSuffix(".0")) }
    LaunchedEffect(seconds) { SecondsInputDraftSync(seconds, focused, draft)() }
    DropTextField(
        draft.value,
        { draft.value = it },
        modifier.onFocusChanged(SecondsFocusHandler(range, seconds, onCommit, focused, draft)),
        keyboardType = KeyboardType.Decimal,
    )
}

/** A phrase list: one chip per phrase (tap removes it) and a field that adds the typed phrase. */
@Composable
fun PhrasesKnob(knob: Knob.Phrases, value: JsonArray?, push: (List<String>?) -> Unit) {
    val phrases = value?.mapNotNull { (it as? JsonPrimitive)?.contentOrNull } ?: emptyList()
    val draft = remember { mutableStateOf("") }
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(knob.label, style = FrostType.body, color = DropColors.Tx)
        ChipFlow {
            phrases.forEachIndexed { i, phrase ->
                // A required list keeps its last phrase.
                val removable = !knob.required || phrases.size > 1
                Chip("$phrase \u00d7", enabled = removable, onClick = {
                    PhrasesKnobWrite(phrases.filterIndexed { j, _ -> j != i }, push)
                })
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            DropTextField(
                draft.value, { draft.value = it.take(knob.maxLen) }, Modifier.weight(1f), placeholder = "add a phrase",
            )
            FrostButton("Add", {
                val t = draft.value.trim()
                // A blank draft, or one past 20 phrases, stays in the field.
                if (t.isNotEmpty() && phrases.size < 20) {
                    PhrasesKnobWrite(phrases + t, push); draft.value = ""
                }
            }, Modifier.width(72.dp), size = ButtonSize.Small)
        }
        Text(knob.note, style = FrostType.note, color = DropColors.Mut)
    }
}

/** Writes a phrase list: an empty list is sent as null. */
fun PhrasesKnobWrite(phrases: List<String>, push: (List<String>?) -> Unit) {
    push(phrases.ifEmpty { null })
}
