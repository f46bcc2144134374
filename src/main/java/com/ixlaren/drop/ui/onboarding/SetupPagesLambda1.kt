/*
 * Holds one of two composable bodies, picked in invoke by the classId that the chosen secondary
 * constructor stored. Id 0 draws a spacer and a FrostRows group of the SetupPagesLambda4
 * permission rows, and id 1 draws a PickRow for a share item. Both shapes reuse the loosely typed
 * fields, which invoke casts back per branch.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.OffsetKt
import androidx.compose.foundation.layout.SizeKt
import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.internal.Utils_jvmKt
import androidx.compose.ui.Modifier
import com.ixlaren.drop.market.SharePickItem
import com.ixlaren.drop.ui.components.FormatKt
import com.ixlaren.drop.ui.market.AppLinksKt

/**
 * Private, so classId is only ever 0 or 1, as set by the two constructors below.
 */
class SetupPagesLambda1 private constructor(
    private val classId: Int,
    private val shared: Boolean,
    private val onLinks: Any,
    private val joined: Boolean,
    private val onJoin: Function<*>,
) : Function2<Composer, Int, Unit> {

    // Renders a PickRow for a share item.
    constructor(item: SharePickItem, shared: Boolean, joined: Boolean, onJoin: Function1<Boolean, Unit>, flags: Int) :
        this(1, shared, item, joined, onJoin)

    // Renders the permission rows of the setup page.
    constructor(shared: Boolean, onLinks: Function0<Unit>, joined: Boolean, onJoin: Function0<Unit>) :
        this(0, shared, onLinks, joined, onJoin)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Composer, p2: Int) {
        // Any classId other than 0 takes the PickRow branch.
        when (classId) {
            0 -> {
                val function = onLinks as Function0<Unit>
                val function1 = onJoin as Function0<Unit>
                val composer = p1 as ComposerImpl
                val changed = p2 and 1
                // The first argument is false only when the low two bits of p2 are 2, as with p2 =
                // 6; then the composer may skip to the group end below.
                if (composer.shouldExecute((p2 and 3) != 2, changed)) {
                    OffsetKt.Spacer(composer, SizeKt.height_3ABfNKs(Modifier.Companion, 6f))
                    FormatKt.FrostRows(
                        null, true,
                        Utils_jvmKt.rememberComposableLambda(
                            1904419570,
                            SetupPagesLambda4(shared, function, joined, function1), composer
                        ), composer,
                        432, 1
                    )
                } else {
                    composer.skipToGroupEnd()
                }
            }
            else -> {
                val item = onLinks as SharePickItem
                val function = onJoin as Function1<Boolean, Unit>
                val composer = p1 as ComposerImpl
                // PickRow gets flags derived from 1, not from p2.
                val updateChangedFlags = AnchoredGroupPath.updateChangedFlags(1)
                AppLinksKt.PickRow(item, shared, joined, function, composer, updateChangedFlags)
            }
        }
    }

}
