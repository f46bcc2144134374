/*
 * Draws one entry of the pending-updates list as a lazy item, followed by 8 dp of space. The entry
 * is a lifted row with the listing title, a line giving the owner and the installed and latest
 * versions, a thumbnail and an Update button. The entry is looked up by index in the captured
 * update list, so the caller's item count must match that list. Tapping the row opens the listing
 * by id, and the button comes from UpdateButtonRow.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.ui.components.LiftedRow

@Suppress("UNCHECKED_CAST")
class UpdatesItemContent(
    private val items: List<ListingUpdate>,
    private val onOpenListing: (String) -> Unit,
    private val model: MarketViewModel,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer, changed: Int) {
        // Scope and index are compared only when the caller left their flag bits empty. The home
        // list passes 0, so both are always compared there.
        var dirty = if ((changed and 6) == 0) {
            (if (composer.changed(scope)) 4 else 2) or changed
        } else {
            changed
        }
        if ((changed and 0x30) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // For changed 0 with both unchanged, dirty is 2 plus 16, which is 18. Masked by 0x93 it
        // stays 18, not 146, so the row is drawn.
        if (composer.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            val update = items[index]
            composer.startReplaceGroup(337973862)
            Column(
                modifier = Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                val l = update.listing
                val invalid = composer.changed(onOpenListing) or composer.changedInstance(update)
                var onClick = composer.rememberedValue()
                if (invalid || onClick === Composer.Empty) {
                    // The click captures the listing taken from this update and is rebuilt when
                    // onOpenListing or the update instance changes.
                    onClick = { onOpenListing(l.id) }
                    composer.updateRememberedValue(onClick)
                }
                LiftedRow(
                    l.title,
                    null,
                    "${l.owner} \u00b7 v${update.installedVersion} \u2192 v${l.version}",
                    onClick as () -> Unit,
                    rememberComposableLambda(
                        -1437439182,
                        true,
                        { _: Any, leadingComposer: Composer, _: Int -> ListingThumb(l, leadingComposer, 0) },
                        composer,
                        54,
                    ),
                    rememberComposableLambda(1301092187, true, UpdateButtonRow(model, update), composer, 54),
                    composer,
                    221184,
                    2,
                )
                Spacer(Modifier.height(8.dp), composer, 6)
            }
            composer.endReplaceGroup()
        } else {
            composer.skipToGroupEnd()
        }
    }
}
