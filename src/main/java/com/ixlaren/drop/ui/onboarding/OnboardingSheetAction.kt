/*
 * Bundles several click handlers in one class, where classId decides how four untyped slots and a
 * flag are cast and used. The handlers continue onboarding with a model, open a market detail
 * sheet, or update state keyed on a rule or an index.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.DropApp27Block
import com.ixlaren.drop.ui.market.DetailSheet
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each branch casts the slots to its own types, so a classId paired with the wrong arguments fails
 * with ClassCastException only when invoked.
 */
class OnboardingAction(
    private val classId: Int,
    private val first: Any?,
    private val second: Any,
    private val third: Any,
    private val fourth: Any,
    private val flag: Boolean,
) : () -> Unit {
    /**
     * Puts the callback in second and the two states in third and fourth, which is the layout
     * branches 2 and else expect.
     */
    constructor(
        first: Any?,
        flag: Boolean,
        function: Function0<Unit>,
        state: MutableState<Any?>,
        state1: MutableState<Any?>,
        classId: Int,
    ) : this(classId, first, function, state, state1, flag)

    override fun invoke() {
        when (classId) {
            // Passes the model, scope, step list, pager state and flag straight to
            // onboardingContinue.
            0 -> onboardingContinue(first as NsfwModel, second as CoroutineScope, third as ArrayList<Int>, fourth as PagerState, flag)
            // Closes the menu and opens the detail sheet matching the listing and action.
            1 -> {
                val listing = first as MarketListing
                val behavior = second as String
                val expanded = third as MutableState<Any?>
                val sheet = fourth as MutableState<Any?>
                expanded.value = false
                // The flag wins first, then creatorSync, then behavior. For example, with flag
                // false, creatorSync false and behavior "update", the sheet becomes Update.
                sheet.value = when {
                    flag -> DetailSheet.ImportSeq
                    listing.creatorSync -> DetailSheet.CreatorSync(behavior == "update")
                    behavior == "update" -> DetailSheet.Update
                    else -> DetailSheet.Download
                }
            }
            2 -> {
                val rule = first as Rule?
                val onClick = second as Function0<Unit>
                val needsWriter = third as MutableState<Any?>
                val importPicker = fourth as MutableState<Any?>
                val isAdd = flag as Boolean
                // A non-null rule only clears needsWriter to false. Otherwise the flag chooses
                // between opening the import picker and calling onClick.
                if (rule != null) {
                    needsWriter.value = false
                } else if (isAdd) {
                    importPicker.value = true
                } else {
                    onClick.invoke()
                }
            }
            else -> {
                val index = first as Int?
                val onClick = second as Function0<Unit>
                val needsWriter = third as MutableState<Any?>
                val importPicker = fourth as MutableState<Any?>
                val isAdd = flag as Boolean
                // Same order as branch 2, but keyed on an index, and needsWriter becomes null
                // rather than false.
                if (index != null) {
                    needsWriter.value = null
                } else if (isAdd) {
                    importPicker.value = true
                } else {
                    onClick.invoke()
                }
            }
        }
    }
}
