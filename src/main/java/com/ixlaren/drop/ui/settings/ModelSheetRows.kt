/*
 * Draws one row per model inside a column, in one of two modes fixed by which constructor built
 * the object. Mode 0 gives each row a remembered click action that selects the model; mode 1 looks
 * each model up in a map of download states and shows progress or failure text, with no click
 * action.
 */
package com.ixlaren.drop.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.theme.ThemeRowContent
import kotlin.math.roundToInt

/**
 * Rows of the model sheet. Kind 0 lists the selectable models, kind 1 lists the
 * models together with their download state.
 */
class ModelSheetRows private constructor(
    val kind: Int,
    val models: ArrayList<NsfwModel>,
    val state: State<*>,
    val viewModel: SettingsViewModel,
) : (ColumnScope, Composer, Int) -> Unit {

    /**
     * Both public constructors take the same arguments; only the order of state and viewModel
     * differs, and that order picks kind 1 here and kind 0 below.
     */
    constructor(models: ArrayList<NsfwModel>, state: State<*>, viewModel: SettingsViewModel) :
        this(1, models, state, viewModel)

    constructor(models: ArrayList<NsfwModel>, viewModel: SettingsViewModel, state: State<*>) :
        this(0, models, state, viewModel)

    override operator fun invoke(scope: ColumnScope, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // If shouldExecute is false nothing is redrawn and the group is skipped to its
                // end.
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    models.forEachIndexed { index, model ->
                        val detail = "${model.sizeMb} MB · AGPL-3.0 · on this phone"
                        // The action is rebuilt only when the view model instance or the model
                        // ordinal changes, or nothing was remembered yet.
                        val invalid = composer.changedInstance(viewModel) or composer.changed(model.ordinal)
                        var onSelect = composer.rememberedValue()
                        if (invalid || onSelect == Composer.Empty) {
                            // Kind 0 makes the action select the model rather than start a
                            // download.
                            onSelect = ModelSheetModelAction(viewModel, model, 0)
                            composer.updateRememberedValue(onSelect)
                        }
                        FrostRow(
                            model.label, null, detail, null, false, null, null, false,
                            onSelect as () -> Unit,
                            rememberComposableLambda(99478307, ThemeRowContent(model, viewModel, state, 8), composer),
                            false, index == 0, false, false, composer, 805306368, 0, 13562,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 17) != 16, changed and 1)) {
                    // state.value must be a Map keyed by model id, or the cast fails.
                    models.forEachIndexed { index, model ->
                        // Models without a known state are treated as not downloaded.
                        val modelState = (state.value as Map<*, *>)[model.id] as ModelState? ?: ModelState.Missing
                        // Progress 0.42 gives "downloading 42%"; null progress gives
                        // "downloading…".
                        val detail = when (modelState) {
                            is ModelState.Downloading ->
                                modelState.progress?.let { "downloading ${(it.toFloat() * 100).roundToInt()}%" }
                                    ?: "downloading…"
                            is ModelState.Failed -> "download failed"
                            else -> "${model.sizeMb} MB · AGPL-3.0"
                        }
                        // Unlike kind 0, no click action is passed; only the first row gets true
                        // for the index flag.
                        FrostRow(
                            model.label, null, detail, null, false, null, null, false, null,
                            rememberComposableLambda(250922714, ThemeRowContent(modelState, viewModel, model, 9), composer),
                            false, index == 0, false, false, composer, 805306368, 0, 13818,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
