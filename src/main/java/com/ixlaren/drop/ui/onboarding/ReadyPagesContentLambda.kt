package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.capture.nsfw.ModelState
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Note

class ReadyPagesContentLambda(
    val notificationsAllowed: Boolean,
    val overlayAllowed: Boolean,
    val selectedIds: Set<String>,
    val modelState: ModelState,
    val sleepWord: String,
    val modelQueued: Boolean,
    val onFix: Function0<Unit>,
) : Function2<Composer, Int, Unit> {

    override fun invoke(composer: Composer, changed: Int) {
        // Runs the body unless the changed flags report nothing new and the composer allows
        // skipping; in that case the earlier output is kept.
        if (composer.shouldExecute((changed and 3) != 2, changed and 1)) {
            Spacer(composer, Modifier.height(4.dp))
            // Remembered under a fixed key, so one lambda instance is reused across recompositions
            // while its captured values are refreshed.
            val rows = rememberComposableLambda(
                -219953345,
                ReadyPresetRowsLambda(notificationsAllowed, overlayAllowed, selectedIds, modelState, sleepWord, modelQueued, onFix),
                composer
            )
            FrostRows(null, true, rows, composer, 48 or 384, 1)
            Spacer(composer, Modifier.height(14.dp))
            Note("Sign in later to play with friends.", null, composer, 6, 2)
        } else {
            composer.skipToGroupEnd()
        }
    }
}
