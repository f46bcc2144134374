/*
 * Trailing slot of an update row: a small primary Update button that queues the given update on
 * the model. The click is remembered and rebuilt only when the model or the update changes. The
 * whole body is skipped when the masked flags equal 16.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton

@Suppress("UNCHECKED_CAST")
class UpdateButtonRow(
    private val model: MarketViewModel,
    private val update: ListingUpdate,
) : Function3<RowScope, Composer, Int, Unit> {
    override fun invoke(scope: RowScope, composer: Composer, changed: Int) {
        if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
            // changedInstance compares by identity, so a new but equal update object still
            // rebuilds the click.
            val invalid = composer.changedInstance(model) or composer.changedInstance(update)
            var onClick = composer.rememberedValue()
            if (invalid || onClick === Composer.Empty) {
                onClick = { model.queueUpdate(update) }
                composer.updateRememberedValue(onClick)
            }
            FrostButton(
                "Update",
                onClick as () -> Unit,
                null,
                ButtonVariant.Primary,
                ButtonSize.Small,
                null,
                false,
                false,
                composer,
                27654,
                228,
            )
        } else {
            composer.skipToGroupEnd()
        }
    }
}
