/*
 * Several lambdas share one class, and classId picks which body runs, so p1 to p3 mean different
 * things per id. Every id except 1 is a composable that draws a single FrostButton wired to
 * onClick, and it skips its group when the changed flags allow. Id 1 is instead a measure block:
 * it takes a MeasureScope and a Measurable, reads a Rect from the supplied function, and sizes the
 * child to that Rect.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composer
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.Measurable
import androidx.compose.ui.layout.MeasureScope
import androidx.compose.ui.unit.Constraints
import com.ixlaren.drop.ui.DropAppLambda12
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function3
import kotlin.math.roundToInt

/**
 * For the button ids the onClick field is a click handler, but id 1 calls it as a supplier whose
 * result is cast to Rect.
 */
class SequencesTabLambda5(private val classId: Int, private val onClick: Function0<Unit>) : Function3<Any?, Any?, Any?, Any?> {
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? = when (classId) {
        14 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            // The body runs unless the masked flags equal 16. For example, changed = 17 gives 17
            // and 0x11 = 17, so it draws; changed = 16 gives 16, and the group is skipped unless
            // bit 0 forces it.
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                // Id 14 is the only case here that passes a ButtonSize and the Secondary variant;
                // the other buttons leave the size null.
                FrostButton("Edit step\u2026", onClick, null, ButtonVariant.Secondary, ButtonSize.Small, null, false, false, composer, 27654, 228)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        8 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                FrostButton("OK", onClick, null, ButtonVariant.Primary, null, null, false, false, composer, 3078, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        18 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                FrostButton("Done", onClick, null, ButtonVariant.Primary, null, null, false, false, composer, 3078, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        7 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                FrostButton("Not now", onClick, null, ButtonVariant.Ghost, null, null, false, false, composer, 3078, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        13 -> {
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                // Ids 13 and the else branch both draw a Ghost "Cancel" button and differ only in
                // the flag value (3126 versus 3078).
                FrostButton("Cancel", onClick, null, ButtonVariant.Ghost, null, null, false, false, composer, 3126, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }

        // Measures the child at exactly the size of the supplied rectangle.
        1 -> {
            val scope = p1 as MeasureScope
            val measurable = p2 as Measurable
            // The width is rounded to whole pixels, so left 10.4 and right 50.6 give 40.2, which
            // rounds to 40.
            val rect = (onClick as Function0<*>).invoke() as Rect
            // If right lies left of left, the rounded width is negative (for example -3.7 becomes
            // -4), and it is clamped to 0 so measuring gets a valid size.
            val dpWidth = (rect.right - rect.left).roundToInt().let { width ->
                if (width < 0) {
                    0
                } else {
                    width
                }
            }
            val dpHeight = (rect.bottom - rect.top).roundToInt().let { width ->
                if (width < 0) {
                    0
                } else {
                    width
                }
            }
            require(dpWidth >= 0 && dpHeight >= 0) { "width and height must be >= 0" }
            // Constraints.fixed sets the minimum and maximum to the same value, so the child must
            // take exactly this width and height.
            val placeable = measurable.measure(Constraints.fixed(dpWidth, dpHeight))
            // The reported size matches the child's, no alignment lines are exposed, and placement
            // is delegated to DropAppLambda12 with the placeable, the rect and id 9.
            scope.layout(
                width = dpWidth,
                height = dpHeight,
                alignmentLines = emptyMap(),
                placementBlock = DropAppLambda12(placeable, rect, 9),
            )
        }

        else -> {
            // Any id not listed above lands here, including 5, which SequencesTabLambda6 uses for
            // its footer's Cancel button.
            val composer = p2 as Composer
            val changed = p3 as Int
            if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                FrostButton("Cancel", onClick, null, ButtonVariant.Ghost, null, null, false, false, composer, 3078, 244)
            } else {
                composer.skipToGroupEnd()
            }
            Unit
        }
    }
}
