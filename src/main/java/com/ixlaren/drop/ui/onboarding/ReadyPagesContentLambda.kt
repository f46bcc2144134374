/*
 * Lays out the ready page body: a 4 dp gap, an inset FrostRows group of preset and permission
 * rows, a 14 dp gap, then a sign-in note.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note

@Composable
fun ReadyPagesContentLambda(
    notificationsAllowed: Boolean,
    overlayAllowed: Boolean,
    selectedIds: Set<String>,
    modelState: ModelState,
    sleepWord: String,
    modelQueued: Boolean,
    onFix: () -> Unit,
) {
            Spacer(Modifier.height(4.dp))
            FrostRows(inset = true) {
                // All arguments pass through unchanged, so the row builder alone decides which
                // rows appear.
                ReadyPresetRowsLambda(notificationsAllowed, overlayAllowed, selectedIds, modelState, sleepWord, modelQueued, onFix)
            }
            Spacer(Modifier.height(14.dp))
            Note("Sign in later to play with friends.")
}
