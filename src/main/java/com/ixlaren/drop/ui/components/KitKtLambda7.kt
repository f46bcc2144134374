/*
 * A composable dispatcher that draws one of several composables taking only a Modifier, picked by
 * classId from the kit, control, friends and rules packages. The same modifier is passed through
 * in every case.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.control.RemoteControlSection
import com.ixlaren.drop.ui.friends.CreatorMessageBanner
import com.ixlaren.drop.ui.friends.CreatorSyncBanner
import com.ixlaren.drop.ui.rules.editor.Handle
import com.ixlaren.drop.ui.rules.setups.SpiralStill
import com.ixlaren.drop.ui.rules.setups.UnlockStill

// Modifier-only composables; classId picks the composable.
@Composable
internal fun KitKtLambda7(
    modifier: Modifier,
    classId: Int,
) {
        when (classId) {
            0 -> {
                DropDivider(modifier)
            }
            1 -> {
                SubControlMark(modifier)
            }
            2 -> {
                SheetText(modifier)
            }
            3 -> {
                MenuDivider(modifier)
            }
            // Ids 4 and 5 draw the same section, as do 6 to 8 and 9 to 11 below, so ids don't map
            // one-to-one to composables.
            4, 5 -> {
                RemoteControlSection(modifier)
            }
            6, 7, 8 -> {
                CreatorSyncBanner(modifier)
            }
            9, 10, 11 -> {
                CreatorMessageBanner(modifier)
            }
            12 -> {
                Handle(modifier)
            }
            13 -> {
                SpiralStill(modifier)
            }
            else -> {
                // Every id from 14 upward, and any negative id, ends up here and draws
                // UnlockStill.
                UnlockStill(modifier)
            }
        }
}
