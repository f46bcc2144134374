package com.ixlaren.drop.ui.control

import com.ixlaren.drop.online.control.ControlSettingsPatch
import com.ixlaren.drop.online.control.PauseSpan

/** Pauses for the given span, measured from the current time. */
internal suspend fun ControlViewModel.pauseSpan(span: PauseSpan) =
    repo.pause(span, System.currentTimeMillis())

/**
 * These wrappers pass their arguments to the repository unchanged; only pauseSpan adds the current
 * time.
 */
internal suspend fun ControlViewModel.saveSettings(patch: ControlSettingsPatch) =
    repo.saveSettings(patch)

internal suspend fun ControlViewModel.unblockSpan(id: String) =
    repo.unblock(id)
