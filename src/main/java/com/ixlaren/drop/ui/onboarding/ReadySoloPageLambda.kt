package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

import com.ixlaren.drop.capture.nsfw.ModelState

class ReadySoloPageLambda(
    val title: String,
    val selectedIds: Set<String>,
    val sleepWord: String,
    val onFix: Function0<Unit>,
    val modelState: ModelState,
    val notificationsAllowed: Boolean,
    val overlayAllowed: Boolean,
    val modelQueued: Boolean,
    id: Int,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // The incoming changed flags are dropped; ReadySoloPage always gets the fixed value from
        // updateChangedFlags(1).
        ReadySoloPage(title, selectedIds, sleepWord, onFix, modelState, notificationsAllowed, overlayAllowed, modelQueued, composer, updateChangedFlags(1))
    }
}
