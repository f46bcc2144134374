/*
 * Wraps a ControlViewModel in a two-argument callback whose meaning is fixed by kind. The
 * composable kinds read the arguments as a Composer and an Int of changed flags. The toy kinds
 * read two Booleans, build a patch with toyPatch and send it through setLevel.
 */
package com.ixlaren.drop.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.control.toys.toyPatch

/**
 * Callbacks bound to a [ControlViewModel], picked by [kind]: the small
 * "Unpause" button (0 and default), the control log tab (1), and the
 * toy-patch setters for "link" (2), "friends" (3) and "puppyclicker" (4).
 */
class ControlMeTabLambda0(private val viewModel: ControlViewModel, private val kind: Int) :
    (Any?, Any?) -> Unit {

    /** The control log tab variant. */
    constructor(viewModel: ControlViewModel) : this(viewModel, 1)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(first: Any?, second: Any?) {
        when (kind) {
            0 -> {
                // A composable lambda is called at runtime with a Composer and an Int of changed
                // flags, so this cast lets it run from an untyped callback. An argument of the
                // wrong type throws ClassCastException.
                val unpauseButton: @Composable () -> Unit = {
                    FrostButton("Unpause", viewModel::unpause, size = ButtonSize.Small)
                }
                (unpauseButton as (Composer, Int) -> Unit)(first as Composer, second as Int)
            }
            1 -> {
                // Here the flags passed on are always 1, and second is not read.
                val logTab: @Composable () -> Unit = { ControlLogTab(viewModel) }
                (logTab as (Composer, Int) -> Unit)(first as Composer, 1)
            }
            2 -> viewModel.setLevel(toyPatch("link", first as Boolean, second as Boolean))
            3 -> viewModel.setLevel(toyPatch("friends", first as Boolean, second as Boolean))
            // Only the key string differs between kinds 2, 3 and 4.
            4 -> viewModel.setLevel(toyPatch("puppyclicker", first as Boolean, second as Boolean))
            else -> {
                val unpauseButton: @Composable () -> Unit = {
                    FrostButton("Unpause", viewModel::unpause, size = ButtonSize.Small)
                }
                (unpauseButton as (Composer, Int) -> Unit)(first as Composer, second as Int)
            }
        }
    }
}
