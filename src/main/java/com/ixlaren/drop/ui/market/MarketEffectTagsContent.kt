/*
 * FlowRow content that draws an effect's tags from its stats. Variant 0 also adds an "installed"
 * tag in the accent tone when the effect is installed. Any other variant draws only EffectTags.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composer
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.effects.PickableEffect

/** Tag row of an effect; variant 0 also marks installed effects. */
class MarketEffectTagsContent(
        private val effect: PickableEffect,
        private val stats: EffectStats,
        private val variant: Int,
) : Function3<FlowRowScope, Composer, Int, Unit> {
        override fun invoke(scope: FlowRowScope, c: Composer, changed: Int) {
            when (variant) {
                // shouldExecute runs the body unless the changed bits report no change and no
                // forced run; otherwise skipToGroupEnd keeps the earlier output. The installed
                // branch and the empty branch each open their own replace group, so Compose can
                // tell the two layouts apart when installed flips.
                0 -> run { val composer = c; if (composer.shouldExecute(changed and 0b10001 != 0b10000, changed and 1)) { EffectTags(effect, stats, composer, 0); if (effect.installed) { composer.startReplaceGroup(-1756214858); Tag("installed", null, Tone.Acc, composer, 390, 2); composer.endReplaceGroup() } else { composer.startReplaceGroup(1385601133); composer.endReplaceGroup() } } else { composer.skipToGroupEnd() } }
                else -> run { val composer = c; if (composer.shouldExecute(changed and 0b10001 != 0b10000, changed and 1)) { EffectTags(effect, stats, composer, 0) } else { composer.skipToGroupEnd() } }
            }
        }
}
