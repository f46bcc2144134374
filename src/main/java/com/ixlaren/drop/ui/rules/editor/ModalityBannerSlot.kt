package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Trigger

/** Recomposition entry that re-invokes ModalityBanner with the captured arguments. */
// Every classId led to the same ModalityBanner call, so the composable takes none.
@Composable
fun ModalityBannerSlot(trigger: Trigger, parentCollar: SettingsRepository.Settings, onChange: (String) -> Unit) {
    ModalityBanner(trigger, parentCollar, onChange)
}
