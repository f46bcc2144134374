package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.Composable

import com.ixlaren.drop.ui.components.FrostCheckbox
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.onboarding.AddFriendRow
import com.ixlaren.drop.ui.settings.NotOnPhoneSwitch

/**
 * The tab's checked controls; classId picks the one drawn over [checked] and [onChange].
 */
@Composable
fun FriendsTabLambda23(
    checked: Boolean,
    onChange: (Any?) -> Unit,
    classId: Int,
) {
        when (classId) {
            0 -> {
                AddFriendRow(checked, null, onChange)
            }
            1 -> {
                    FrostCheckbox(checked, onChange)
            }
            2 -> {
                    FrostToggle(checked, onChange)
            }
            3 -> {
                NotOnPhoneSwitch(checked, onChange)
            }
            else -> {
                    // Unlike classId 2, the fourth argument is given explicitly as true.
                    FrostToggle(checked, onChange, enabled = true)
            }
        }
}
