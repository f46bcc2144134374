/*
 * Draws the preview for one effect inside a box slot, chosen by kind. Kind 1 draws the preview at
 * its own size and adds a small dot, coloured by the effect's purpose, in the box's top start
 * corner. Every other kind draws the preview filling the box. Each branch draws only when the
 * change flags call for it, and otherwise calls skipToGroupEnd to keep what was drawn before.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.effects.EffectPreview
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.colour
import com.ixlaren.drop.ui.effects.libraryPurpose

class EffectTileSlot(
    private val effect: PickableEffect,
    private val kind: Int,
) : Function3<BoxScope, Composer, Int, Unit> {
    override fun invoke(scope: BoxScope, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                // The body is skipped only when changed masked with 0x11 equals 16. For example,
                // changed 0 masks to 0, which differs from 16, so the preview is drawn.
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    EffectPreview(effect.name, null, Modifier.fillMaxSize(1f), false, composer, 384, 10)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            1 -> {
                var dirty = changed
                // This branch reads the box scope for alignment, so the scope is compared too.
                // When neither bit of 6 is set, it adds 4 if the scope changed or 2 if it did not.
                if ((changed and 6) == 0) {
                    dirty = dirty or (if (composer.changed(scope)) 4 else 2)
                }
                // A dirty value of 18 (16 plus 2, scope unchanged) masks to 18, so the body may be
                // skipped. A changed scope sets 4, which forces drawing.
                if (composer.shouldExecute((dirty and 0x13) != 18, dirty and 1)) {
                    EffectPreview(effect.name, null, null, false, composer, 0, 14)
                    // Small dot in the top corner coloured by the effect's purpose.
                    Box(
                        with(scope) { Modifier.align(Alignment.TopStart) }
                            .padding(5.dp)
                            .size(6.dp)
                            .background(libraryPurpose(effect).colour, CircleShape),
                        composer,
                        0,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    EffectPreview(effect.name, null, Modifier.fillMaxSize(1f), false, composer, 384, 10)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
