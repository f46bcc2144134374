package com.ixlaren.drop.ui.settings

import com.ixlaren.drop.capture.nsfw.NsfwModel

/**
 * Click action for a model row: kind 1 starts the download, any other kind selects the model.
 */
class ModelSheetModelAction(
    val viewModel: SettingsViewModel,
    val model: NsfwModel,
    val kind: Int,
) : () -> Unit {
    override operator fun invoke() {
        when (kind) {
            // Kind 1 only downloads the model and does not select it.
            1 -> viewModel.downloadModel(model.id)
            else -> viewModel.update(HintsSettingsUpdate(model.id, 20))
        }
    }
}
