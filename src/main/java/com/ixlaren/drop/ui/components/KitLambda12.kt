package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.onboarding.PermissionsPage

/** Recompose callbacks that re-run [SwitchRow] or [PermissionsPage] with the captured arguments. */
class KitLambda12 : (Composer, Int) -> Unit {

    private val classId: Int
    private val text: String
    private val flag: Boolean
    private val second: Any?
    private val third: Any?
    private val fifth: Boolean

    constructor(
        text: String,
        flag: Boolean,
        function: ((Boolean) -> Unit),
        modifier: Modifier,
        secondFlag: Boolean,
        changed: Int,
    ) {
        classId = 0
        this.text = text
        this.flag = flag
        second = function
        third = modifier
        fifth = secondFlag
    }

    /**
     * Class id 1 keeps secondFlag in fifth and the two callbacks in second and third. Invoke
     * passes them as text, flag, secondFlag, function, otherFunction.
     */
    constructor(
        text: String,
        flag: Boolean,
        secondFlag: Boolean,
        function: (() -> Unit),
        otherFunction: (() -> Unit),
        changed: Int,
    ) {
        classId = 1
        this.text = text
        this.flag = flag
        fifth = secondFlag
        second = function
        third = otherFunction
    }

    /**
     * Both branches pass fixed flag constants, 7 and 1, rather than a captured changed value. Each
     * has bit 0 set, so the call always runs again.
     */
    override fun invoke(composer: Composer, force: Int) {
        when (classId) {
            0 -> {
                SwitchRow(
                    text,
                    flag,
                    second as ((Boolean) -> Unit),
                    third as Modifier,
                    fifth,
                    composer,
                    updateChangedFlags(7),
                )
            }

            else -> {
                // Any class id other than 0 renders PermissionsPage.
                PermissionsPage(
                    text,
                    flag,
                    fifth,
                    second as (() -> Unit),
                    third as (() -> Unit),
                    composer,
                    updateChangedFlags(1),
                )
            }
        }
    }
}
