/*
 * Composable callback that re-invokes BlurredBackdrop with the captured backdrop, content and
 * radius, handing over the current composer.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl

class `ContentSamplingLayersKt$$ExternalSyntheticLambda23`(
    val backdrop: () -> Any?,
    val content: () -> Any?,
    val radius: Float,
    val changed: Int,
    // Selects which of the two merged lambda bodies runs.
    val switching: Int,
) : (ComposerImpl, Int) -> Unit {

    override fun invoke(composer: ComposerImpl, force: Int) {
        when (switching) {
            // Both switching branches make the same call. `changed or 1` sets the low bit before
            // updateChangedFlags adjusts the flags for this call.
            0 -> BlurredBackdrop(backdrop, content, radius, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
            else -> BlurredBackdrop(backdrop, content, radius, composer, AnchoredGroupPath.updateChangedFlags(changed or 1))
        }
    }
}
