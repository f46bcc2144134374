/*
 * Runs LinkAudience with the captured settings, view model and enabled flag as a composable
 * callback that is invoked with a Composer. Every kind does the same work.
 */
package com.ixlaren.drop.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.ixlaren.drop.online.control.ControlSettings

/** Re-runs [LinkAudience] for the given settings and view model. */
class ControlMeTabLambda15(
    private val settings: ControlSettings,
    private val viewModel: ControlViewModel,
    private val enabled: Boolean,
    private val changed: Int,
    private val kind: Int,
) : (Any?, Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?) {
        val composer = first as Composer
        when (kind) {
            0 -> {
                // Bit 0 of the stored changed flags is set before the call, so 6 becomes 7 and an
                // odd value stays as it is. The second argument is not read.
                val audience: @Composable () -> Unit = { LinkAudience(settings, viewModel, enabled) }
                (audience as (Composer, Int) -> Unit)(composer, changed or 1)
            }
            else -> {
                val audience: @Composable () -> Unit = { LinkAudience(settings, viewModel, enabled) }
                (audience as (Composer, Int) -> Unit)(composer, changed or 1)
            }
        }
    }
}
