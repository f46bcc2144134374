/*
 * Renders a small Compose item chosen by classId. For classId 0 it shows a Stop button for a fired
 * rule entry. For any other classId it shows the cover of the listing carried by a listing update.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.market.ListingCover

class ManualTabContent(
    val classId: Int,
    val entry: Any?
) {


    @Composable
    operator fun invoke() {

        when (classId) {
            0 -> {
                val fired = entry as FireLog.Fired
                // Keyed on the fired entry, so recompositions reuse the same stop action and it is
                // rebuilt only when a different entry arrives.
                val stop = remember(fired) { ManualTabAction(0, fired) }
                FrostButton(
                    label = "Stop",
                    onClick = { stop() },
                    variant = ButtonVariant.Secondary,
                    size = ButtonSize.Small
                )
            }
            else -> {
                ListingCover(
                    listing = (entry as ListingUpdate).listing
                )
            }
        }

    }

}
