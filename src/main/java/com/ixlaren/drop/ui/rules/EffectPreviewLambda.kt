package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.ui.effects.EffectPreview
import com.ixlaren.drop.ui.effects.EffectPurpose
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.colour
import com.ixlaren.drop.ui.effects.selectedEffectStep

import kotlinx.serialization.json.JsonObject

/** Thumbnail of an effect tile: the rendered effect plus a dot in the
 *  colour of [purpose] at the top start corner. */
@Composable
internal fun EffectPreviewLambda(
    effect: PickableEffect,
    selectedName: String?,
    step: DoStep.ApplyEffect?,
    textAllowed: Boolean,
    wholeScreenOnly: Boolean,
    libraryStyle: JsonObject?,
    purpose: EffectPurpose,
    selectedPurpose: MutableState<EffectPurpose?>
) {
    // The Box fills the tile so the dot is placed against the tile's own top start corner.
    Box(Modifier.fillMaxSize()) {
        // When this is the open entry but step is null, the preview gets a null style rather than
        // a built one.
        val name = effect.name
        // The open step previews its own style; other entries preview the step picking them would give.
        EffectPreview(
            name,
            if (name == selectedName) step?.style
            else selectedEffectStep(
                effect, selectedPurpose.value, textAllowed, wholeScreenOnly, null, null, libraryStyle
            )?.style,
            Modifier.fillMaxSize()
        )
        // Declared after the preview so it draws on top of it.
        Box(
            Modifier.align(Alignment.TopStart).padding(5.dp).size(6.dp)
                .background(purpose.colour, CircleShape)
        )
    }
}
