package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.updateChangedFlags

import com.ixlaren.drop.ui.components.FrostCheckbox
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.settings.NotOnPhoneSwitch

class `FriendsTabLambda23`(
    private val `checked`: Boolean,
    private val `onChange`: (Any?) -> Unit,
    private val `classId`: Int,
    ) : Function2<Any?, Any?, Any> {

    /**
     * The extra Int is ignored; only classId picks the branch.
     */
    constructor(checked: Boolean, onChange: (Any?) -> Unit, unused: Int, classId: Int) :
        this(checked, onChange, classId)

    override fun invoke(composerArg: Any?, changedArg: Any?): Any {
        val composer = composerArg as ComposerImpl
        when (classId) {
            0 -> {
                // Passes a changed mask of 1, the force bit that the branches below test with
                // changed and 1.
                AddFriendRow(checked, onChange, composer, updateChangedFlags(1))
            }
            1 -> {
                val changed = changedArg as Int
                // Skips only when the low bits read 2 (no change) and force is clear: changed = 2
                // skips, 3 or 0 runs. skipToGroupEnd keeps the composer's groups in step when
                // skipping.
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    FrostCheckbox(checked, onChange, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            2 -> {
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    FrostToggle(checked, onChange, null, false, composer, 0, 12)
                } else {
                    composer.skipToGroupEnd()
                }
            }
            3 -> {
                NotOnPhoneSwitch(checked, onChange, composer, updateChangedFlags(1))
            }
            else -> {
                val changed = changedArg as Int
                if (composer.shouldExecute(changed and 1, (changed and 3) != 2)) {
                    // Unlike classId 2, the fourth argument is given explicitly as true, so the
                    // default mask drops from 12 to 4.
                    FrostToggle(checked, onChange, null, true, composer, 0, 4)
                } else {
                    composer.skipToGroupEnd()
                }
            }
        }
        return Unit
    }
}
