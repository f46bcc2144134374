/*
 * Renders one of two sheets with the same name, confirm and dismiss callbacks: a classId of 0
 * gives RenameSequenceSheet, and any other value gives ImportCopySheet.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import com.ixlaren.drop.ui.market.ImportCopySheet
import kotlin.jvm.functions.Function0
import kotlin.jvm.functions.Function1
import kotlin.jvm.functions.Function2

@Suppress("UNUSED_PARAMETER")
class SequencesTabLambda24(private val name: String, private val onConfirm: Function1<String?, Unit>, private val onDismiss: Function0<Unit>, changed: Int, private val classId: Int) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            // Both branches pass flags built from the constant 385 rather than the changed value
            // given to invoke, so the two sheets receive identical flags.
            0 -> RenameSequenceSheet(name, onConfirm, onDismiss, composer, AnchoredGroupPath.updateChangedFlags(385))
            else -> ImportCopySheet(name, onConfirm, onDismiss, composer, AnchoredGroupPath.updateChangedFlags(385))
        }
    }
}
