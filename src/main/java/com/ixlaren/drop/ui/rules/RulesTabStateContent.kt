/*
 * Renders one of four rules-tab pieces, chosen by classId, all reading the same
 * MutableState<Any?>. Each branch needs a specific type in the state: a list of selected indices,
 * a HomeUi or a String, and the cast throws ClassCastException otherwise. Callback objects are
 * created inside remember so they keep their identity across recompositions, and they receive the
 * state object itself rather than its current value.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.account.BannerGlyphs
import com.ixlaren.drop.ui.account.BannerGlyphToggle
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.SectionLabel
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.settings.ModelSheetStateCallback
import com.ixlaren.drop.ui.theme.BackdropCallback
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSize

/**
 * Rules tab content bound to one piece of state, picked by [classId]: the add-level row,
 * the banner glyph toggles, the updates label and the lock-in confirmation input.
 */
class RulesTabStateContent(
    private val classId: Int,
    private val state: MutableState<Any?>,
) {

    /**
     * The scope argument is never read.
     */
    @Composable
    operator fun invoke(scope: Any?) {
        // Only 0, 1 and 2 have their own branches; every other classId falls to the lock-in input.
        when (classId) {
            0 -> {
                // The click action is remembered without keys, so it is built once and keeps the
                // state object it first captured.
                AddRow(
                    label = "Add level",
                    onClick = remember { RulesTabStateAction(0, state) },
                    first = true,
                )
            }
            1 -> {
                // A glyph's position in BannerGlyphs serves as its id, so a value of [0, 2] shows
                // the first and third glyphs as on. Each entry must destructure into a description
                // and an icon.
                BannerGlyphs.forEachIndexed { i, (desc, icon) ->
                    val on = i in state.value as List<Int>
                    // The outer box gives a FrostSize.touch tap target around a smaller 30 dp
                    // tile, and Role.Checkbox reports the on or off state to accessibility. The
                    // toggle callback is keyed on on and i, so it is rebuilt whenever that glyph's
                    // selection changes.
                    Box(
                        modifier =
                            Modifier
                                .size(FrostSize.touch)
                                .toggleable(
                                    value = on,
                                    role = Role.Checkbox,
                                    onValueChange = remember(on, i) { BannerGlyphToggle(on, i, state) },
                                ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // Clipping before the background rounds the fill to FrostRadius.Rs; the
                        // fill is AccSoft when selected and Lift otherwise.
                        Box(
                            modifier =
                                Modifier
                                    .size(30.dp)
                                    .clip(FrostRadius.Rs)
                                    .background(
                                        color = if (on) DropColors.AccSoft else DropColors.Lift,
                                    ),
                            contentAlignment = Alignment.Center,
                        ) {
                            // The tint follows the same flag as the tile, so the icon and its
                            // background change together.
                            Icon(
                                imageVector = icon,
                                contentDescription = desc,
                                modifier = Modifier.size(16.dp),
                                tint = if (on) DropColors.AccHi else DropColors.Mut,
                            )
                        }
                    }
                }
            }
            2 -> {
                // The count is the size of HomeUi.updates as text, so an empty list shows "0".
                SectionLabel(
                    text = "updates for your installs",
                    count = (state.value as MarketViewModel.HomeUi).updates.size.toString(),
                )
            }
            else -> {
                // The spacer puts 8 dp between the input and whatever sits above it.
                Spacer(Modifier.height(8.dp))
                Note(
                    text = "Type \"Lock me in\" to confirm.",
                    modifier = Modifier.padding(bottom = 5.dp),
                )
                // The field always shows the String held in the state. Its change callback is
                // rebuilt only if the state object changes, and the semantics properties are
                // remembered once.
                FrostInput(
                    value = state.value as String,
                    onValueChange = remember(state) { ModelSheetStateCallback(9, state) },
                    modifier =
                        Modifier
                            .fillMaxWidth()
                            .semantics(properties = remember { BackdropCallback(29) }),
                )
            }
        }
    }
}
