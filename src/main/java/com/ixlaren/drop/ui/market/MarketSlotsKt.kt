/*
 * Connects market view-model actions to small UI pieces. It shows an error panel whose retry
 * reloads the home feed. It builds a review callback that reads the current detail id. It draws an
 * effect card whose badge and install button follow the effect's flags.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.EffectTile
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.effects.PickableEffect

@Composable
fun MarketErrorSlot(model: MarketViewModel, state: MutableState<MarketViewModel.HomeUi>) {
    MarketError(
        state.value.error.orEmpty(),
        remember(model) { MarketReloadAction(model, 0) },
        null,
    )
}

fun MarketViewModel.reviewSubmitAction(
    state: MutableState<MarketViewModel.DetailUi>,
): (Int, String, (Boolean) -> Unit) -> Unit = { stars, review, done ->
    val id = state.value.id
    submitReview(id, stars, review, done)
}

@Composable
fun EffectCardSlot(
    effect: PickableEffect,
    model: MarketViewModel,
    state: MutableState<String?>,
) {
    val isSelected = effect.installed
    Column(
        modifier = Modifier,
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        EffectTile(
            name = effect.label,
            preview = { EffectTileSlot(effect, 0).invoke(this, currentComposer, 0) },
            selected = if (isSelected) {
                Pair<String, Tone>("installed", Tone.Acc)
            } else if (effect.premium) {
                Pair("supporter", Tone.Warn)
            } else if (effect.risky) {
                Pair("high risk", Tone.Warn)
            } else {
                Pair<String, Tone>("free", Tone.Mut)
            },
            onClick = { state.value = effect.name },
        )
        // Installed effects get no install button.
        if (!isSelected) {
            FrostButton(
                label = "Install",
                onClick = { model.installEffect(effect.name, effect.label) },
                variant = ButtonVariant.Primary,
                size = ButtonSize.Small,
                enabled = true,
            )
        }
    }
}
