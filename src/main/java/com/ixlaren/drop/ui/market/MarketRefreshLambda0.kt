/*
 * Supplies composable content for three places on the market screen through one Function3 entry
 * point, with mode choosing the body. value and flag are shared by whichever body runs, so value
 * must have the type that body casts it to. Each body first checks with the composer whether it
 * may skip. If it may, the body jumps to the group end instead of emitting anything.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshState
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

import com.ixlaren.drop.market.ListingKind
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.market.getNeedsSupporter
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.Tag
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.settings.BatteryRowLambda0
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.FrostType

import java.util.Locale

// mode 0: refresh mark in a BoxScope, 1: creator program row, else: listing stats in a FlowRow
class MarketRefreshLambda0(
    private val value: Any?,
    private val flag: Boolean,
    private val mode: Int,
) : Function3<Any?, Any?, Any?, Unit> {
    /**
     * Fixes mode to 1, so this form always builds the creator program row, with state as the value
     * that body casts back to MutableState.
     */
    constructor(
        state: MutableState<*>,
        flag: Boolean,
    ) : this(state, flag, 1)

    /**
     * Compose passes the scope, the composer and the changed bitmask as untyped arguments, and
     * each branch casts them; a scope of the wrong type for the mode fails with
     * ClassCastException.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?) {
        when (mode) {
            0 -> boxContent(
                scope = p1 as BoxScope,
                composer = p2 as ComposerImpl,
                changed = p3 as Int,
            )
            1 -> columnContent(
                scope = p1 as ColumnScope,
                composer = p2 as ComposerImpl,
                changed = p3 as Int,
            )
            else -> flowRowContent(
                scope = p1 as FlowRowScope,
                composer = p2 as ComposerImpl,
                changed = p3 as Int,
            )
        }
    }

    private fun boxContent(
        scope: BoxScope,
        composer: ComposerImpl,
        changed: Int,
    ) {
            var dirty = changed
        // When the caller left the scope bits (0b0110) unset, this records whether the scope
        // changed: 0b0100 if composer.changed reports a change, 0b0010 if not.
        if ((dirty and 0b0110) == 0) {
            dirty = dirty or
                (if (composer.changed(scope)) 0b0100 else 0b0010)
        }
        // Skipping is allowed only when the masked bits equal 18 (0b10010), for example an
        // unchanged scope (0b0010) with bit 0b10000 set and bit 0b0001 clear; any other
        // combination runs RefreshMark.
        if (composer.shouldExecute((dirty and 0b10011) != 18, dirty and 0b0001)) {
            // Pins the mark to the top centre of the enclosing box and passes flag as the
            // refreshing state.
            RefreshMark(
                state = value as PullToRefreshState,
                refreshing = flag,
                modifier = scope.align(Modifier, Alignment.TopCenter),
                `$composer` = composer,
                `$changed` = 0,
            )
        }
        else {
            composer.skipToGroupEnd()
        }
    }

    private fun columnContent(
        scope: ColumnScope,
        composer: ComposerImpl,
        changed: Int,
    ) {
        // This body does not read its scope, so only bits 0b10001 decide, and 0b10000 alone lets
        // the composer skip the row.
        if (composer.shouldExecute((changed and 0b10001) != 0b10000, changed and 0b0001)) {
            // The trailing content is a lambda remembered under a fixed key and built from flag
            // and the same state object.
            FrostRow(
                "Verified Creator Program",
                trailing = rememberComposableLambda(
                    1550921827,
                    BatteryRowLambda0(flag, value as MutableState<*>, 1),
                    composer,
                ),
                last = true,
                `$composer` = composer,
                `$changed` = 805306374,
                `$changed1` = 48,
            )
        }
        else {
            composer.skipToGroupEnd()
        }
    }

    private fun flowRowContent(
        scope: FlowRowScope,
        composer: ComposerImpl,
        changed: Int,
    ) {
        if (composer.shouldExecute((changed and 0b10001) != 0b10000, changed and 0b0001)) {
            // value must be a MarketListing here; each stat shows only when its count is above
            // zero, so a listing with 0 ratings shows no Rating stat.
            val listing = value as MarketListing
            val r = listing.ratingCount
            val d = listing.downloads
            if (r > 0L) {
                composer.startReplaceGroup(673607776)
                // Locale.US keeps a dot as the decimal separator on every device, so an average of
                // 4.36 shows as 4.4.
                CatalogueStat(
                    icon = FrostIcons.star,
                    value = "%.1f".format(Locale.US, listing.ratingAvg),
                    label = "Rating",
                    `$composer` = composer,
                    `$changed` = 390,
                )
            }
            else {
                // Each optional item opens a replace group in both branches and closes it after
                // the if, so every start is matched by one endReplaceGroup; the empty branches
                // share one key.
                composer.startReplaceGroup(-597568263)
            }
            composer.endReplaceGroup()
            if (d > 0L) {
                composer.startReplaceGroup(673611630)
                CatalogueStat(
                    icon = FrostIcons.download,
                    value = fmtCount(d),
                    label = "Installs",
                    `$composer` = composer,
                    `$changed` = 390,
                )
            }
            else {
                composer.startReplaceGroup(-597568263)
            }
            composer.endReplaceGroup()
            // The supporter tag appears only when the listing is not creator-synced and
            // getNeedsSupporter returns true.
            if (!listing.creatorSync && listing.getNeedsSupporter()) {
                composer.startReplaceGroup(673618539)
                Tag(
                    text = "supporter",
                    tone = Tone.Warn,
                    `$composer` = composer,
                    `$changed` = 390,
                )
            }
            else {
                composer.startReplaceGroup(-597568263)
            }
            composer.endReplaceGroup()
            // With flag set, the row also names the listing kind: Sequence for
            // ListingKind.Sequence and Profile for every other kind.
            if (flag) {
                composer.startReplaceGroup(-592595305)
                val display: TextStyle = FrostType.display
                Text(
                    text = if (listing.kind == ListingKind.Sequence) "Sequence" else "Profile",
                    color = DropColors.Mut,
                    style = FrostSans.styles.body,
                    `$composer` = composer,
                    `$changed` = 384,
                )
            }
            else {
                composer.startReplaceGroup(-597568263)
            }
            composer.endReplaceGroup()
        }
        else {
            composer.skipToGroupEnd()
        }
    }
}
