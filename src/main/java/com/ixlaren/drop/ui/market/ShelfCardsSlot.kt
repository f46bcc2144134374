/*
 * Serves two unrelated callbacks behind one four-argument shape, chosen by kind. Kind 0 is shelf
 * content: source and target are a listing list and an open callback. Its second argument is the
 * card modifier, the third is the composer and the fourth is the change flags. Any other kind
 * treats source as a profiles view model and target as profile metadata. It forwards the four
 * arguments as strings to export, together with the profile id.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.profiles.ProfilesViewModel

@Suppress("UNCHECKED_CAST")
class ShelfCardsSlot(
    private val source: Any,
    private val target: Any,
    private val kind: Int,
) : Function4<Any, Any, Any, Any, Unit> {
    override fun invoke(arg1: Any, arg2: Any, arg3: Any, arg4: Any) {
        when (kind) {
            0 -> {
                val listings = source as List<MarketListing>
                val onOpen = target as (String) -> Unit
                val cardModifier = arg2 as Modifier
                val composer = arg3 as Composer
                var dirty = arg4 as Int
                // The modifier is compared only when neither bit of 0x30 is set, adding 32 if it
                // changed or 16 if not.
                if ((dirty and 0x30) == 0) {
                    dirty = dirty or (if (composer.changed(cardModifier)) 32 else 16)
                }
                // Skipping is possible only when the masked flags equal 144; a changed modifier
                // sets 32 and forces drawing.
                if (composer.shouldExecute((dirty and 0x91) != 144, dirty and 1)) {
                    for (listing in listings) {
                        val invalid = composer.changed(onOpen) or composer.changedInstance(listing)
                        var onClick = composer.rememberedValue()
                        if (invalid || onClick === Composer.Empty) {
                            onClick = ListingClickAction(onOpen, listing, 0)
                            composer.updateRememberedValue(onClick)
                        }
                        ListingCard(
                            listing,
                            onClick as () -> Unit,
                            cardModifier,
                            null,
                            false,
                            composer,
                            (dirty shl 3) and 0x380,
                            24,
                        )
                    }
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val model = source as ProfilesViewModel
                val meta = target as ProfileMeta
                // Any argument that is not a string throws a cast exception here.
                model.export(meta.id, arg1 as String, arg2 as String, arg3 as String, arg4 as String)
            }
        }
    }
}
