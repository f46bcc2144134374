/*
 * Forwards its arguments to ReadySoloPage in the same order, with title, selectedIds, sleepWord
 * and onFix first, unlike the other ready page helpers.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.Composable

import com.ixlaren.drop.capture.nsfw.ModelState

@Composable
fun ReadySoloPageLambda(
    title: String,
    selectedIds: Set<String>,
    sleepWord: String,
    onFix: () -> Unit,
    modelState: ModelState,
    notificationsAllowed: Boolean,
    overlayAllowed: Boolean,
    modelQueued: Boolean,
) {
        ReadySoloPage(title, selectedIds, sleepWord, onFix, modelState, notificationsAllowed, overlayAllowed, modelQueued)
}
