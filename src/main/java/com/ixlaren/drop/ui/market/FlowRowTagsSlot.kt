/*
 * Renders the market's tag chips in a wrapping row. Kind 0 lays out a FlowRow with 6 dp gaps
 * across and down. It hands the row's content to a second instance of this class with kind 1,
 * passing the same home, model and callback. Any kind other than 0 emits the chips themselves.
 * Tapping a chip first sets that tag on the model and then calls onBrowse, so the tag is already
 * set when browsing starts.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketHome
import com.ixlaren.drop.ui.components.Chip

@Suppress("UNCHECKED_CAST")
class FlowRowTagsSlot(
    private val home: MarketHome?,
    private val model: MarketViewModel,
    private val onBrowse: () -> Unit,
    private val kind: Int,
) : Function3<Any, Composer, Int, Unit> {
    override fun invoke(scope: Any, composer: Composer, changed: Int) {
        when (kind) {
            0 -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    val spacing = 6.dp
                    FlowRow(
                        null,
                        Arrangement.spacedBy(spacing),
                        Arrangement.spacedBy(spacing),
                        null,
                        0,
                        0,
                        rememberComposableLambda(1750148751, true, FlowRowTagsSlot(home, model, onBrowse, 1), composer, 54),
                        composer,
                        1573296,
                        57,
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
                    // At most twelve tags are offered.
                    for (t in (if (home != null) home.tags else null).orEmpty().take(12)) {
                        // Each chip gets its own remembered click slot in loop order. The callback
                        // is rebuilt only when the model, the tag or onBrowse changes, and the
                        // empty value covers the first pass.
                        val invalid = composer.changedInstance(model) or composer.changed(t) or composer.changed(onBrowse)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = {
                                model.setTag(t.name)
                                onBrowse()
                            }
                            composer.updateRememberedValue(onClick)
                        }
                        Chip(t.name, null, false, false, false, null, onClick as () -> Unit, null, composer, 0, 190)
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
    }
}
