package com.ixlaren.drop.ui.effects

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.core.model.GlitchImageSpec
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.LabeledSlider
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/** The glitch image's knobs: how long between images, how long each shows, strength and fit. */
@Composable
fun GlitchImageControls(spec: GlitchImageSpec, onChange: (GlitchImageSpec) -> Unit) {
    RangeRow("wait between images", spec.minWait, spec.maxWait, 0.5f..600f) { lo, hi ->
        onChange(spec.copy(minWait = lo, maxWait = hi))
    }
    RangeRow("each image shows", spec.minVisible, spec.maxVisible, 0.05f..10f) { lo, hi ->
        onChange(spec.copy(minVisible = lo, maxVisible = hi))
    }
    LabeledSlider("RGB split", spec.intensity, { onChange(spec.copy(intensity = it)) }, 0f..1f)
    DropSelect("fit", IMAGE_FIT_LABELS[IMAGE_FIT_KEYS.indexOf(spec.fit).coerceAtLeast(0)], IMAGE_FIT_LABELS, { l ->
        onChange(spec.copy(fit = IMAGE_FIT_KEYS[IMAGE_FIT_LABELS.indexOf(l)]))
    })
}

/**
 * A seconds range: start and end inputs. Committing a start past the end drags the end along
 * (end 3, new start 5 gives 5..5); an end before the start pulls the start back.
 */
@Composable
fun RangeRow(
    hint: String,
    value: Float,
    otherValue: Float,
    range: ClosedFloatingPointRange<Float>,
    onChange: (Float, Float) -> Unit,
) {
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(hint, Modifier.weight(1f), style = FrostType.body, color = DropColors.Tx)
        SecondsInput(
            value, range, { newStart -> onChange(newStart, maxOf(newStart, otherValue)) },
            Modifier.width(60.dp).semantics { contentDescription = "$hint from" },
        )
        Text("to", color = DropColors.Mut, fontSize = 11.sp)
        SecondsInput(
            otherValue, range, { newEnd -> onChange(minOf(value, newEnd), newEnd) },
            Modifier.width(60.dp).semantics { contentDescription = "$hint to" },
        )
        Text("s", color = DropColors.Mut, fontSize = 11.sp)
    }
}
