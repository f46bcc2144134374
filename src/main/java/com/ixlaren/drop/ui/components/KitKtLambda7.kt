package com.ixlaren.drop.ui.components

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.control.RemoteControlSection
import com.ixlaren.drop.ui.friends.CreatorMessageBanner
import com.ixlaren.drop.ui.friends.CreatorSyncBanner
import com.ixlaren.drop.ui.rules.editor.Handle
import com.ixlaren.drop.ui.rules.setups.SpiralStill
import com.ixlaren.drop.ui.rules.setups.UnlockStill

// Recomposition callback for modifier-only composables; classId picks the composable.
internal class KitKtLambda7(
    private val modifier: Modifier,
    unused: Int,
    private val classId: Int,
) : (Any?, Any?) -> Unit {
    override fun invoke(first: Any?, second: Any?) {
        // Both casts run before dispatch, so every classId requires a ComposerImpl and an Int.
        val composer = first as ComposerImpl
        second as Int
        // Several ids share a composable: 4–5, 6–8 and 9–11; any id above 13 or below 0 renders
        // UnlockStill.
        when (classId) {
            0 -> {
                // Each flag constant is paired with its composable; keep them together when moving
                // branches.
                val flags = AnchoredGroupPath.updateChangedFlags(1)
                DropDivider(modifier, composer, flags)
            }
            1 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(1)
                SubControlMark(modifier, composer, flags)
            }
            2 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(7)
                SheetText(modifier, composer, flags)
            }
            3 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(1)
                MenuDivider(modifier, composer, flags)
            }
            4, 5 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(7)
                RemoteControlSection(modifier, composer, flags)
            }
            6, 7, 8 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(7)
                CreatorSyncBanner(modifier, composer, flags)
            }
            9, 10, 11 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(7)
                CreatorMessageBanner(modifier, composer, flags)
            }
            12 -> {
                val flags = AnchoredGroupPath.updateChangedFlags(1)
                Handle(modifier, composer, flags)
            }
            13 -> {
                // SpiralStill and UnlockStill take 55, unlike the other composables here.
                val flags = AnchoredGroupPath.updateChangedFlags(55)
                SpiralStill(modifier, composer, flags)
            }
            else -> {
                val flags = AnchoredGroupPath.updateChangedFlags(55)
                UnlockStill(modifier, composer, flags)
            }
        }
    }
}
