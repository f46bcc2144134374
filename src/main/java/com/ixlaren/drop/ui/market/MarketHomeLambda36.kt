/*
 * Bundles three click actions into one Function0. The constructor that runs fixes classId and
 * packs its arguments into the untyped slots first, second, third and index. invoke casts the
 * slots back according to classId and runs the matching branch. The slot layout differs between
 * constructors, so each branch's casts must match the constructor that set that classId.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusOwner
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.market.MarketRepository.BrowseKind

/**
 * Shared click handler. [classId] selects the behaviour: 0 clears focus and opens a tab,
 * 1 forwards the current browse kind, 2 toggles a weekday in a schedule.
 */
class MarketHomeLambda36 : Function0<Unit> {
    /**
     * Only the constructors set this, to 0, 1 or 2; any value other than 0 or 1 reaches the
     * weekday toggle branch.
     */
    val classId: Int
    /**
     * What first, second and third hold depends on the constructor. Reordering the assignments in
     * one constructor means changing the casts in that constructor's branch to match.
     */
    val first: Any?
    val second: Any?
    val index: Int
    val third: Any?

    constructor(index: Int, state: MutableState<Boolean>, schedule: Trigger.Schedule, function: Function1<Trigger.Schedule, Unit>) {
        this.classId = 2
        this.third = function
        this.first = schedule
        this.index = index
        this.second = state
    }

    /**
     * first receives function1 and second receives function, which is the reverse of their
     * parameter order.
     */
    constructor(index: Int, state: MutableState<MarketViewModel.BrowseUi>, function: Function0<Unit>, function1: Function2<Any?, Any?, Unit>) {
        this.classId = 1
        this.index = index
        this.first = function1
        this.second = function
        this.third = state
    }

    constructor(owner: FocusOwner, index: Int, model: MarketViewModel, function: Function1<Boolean, Unit>) {
        this.classId = 0
        this.first = owner
        this.index = index
        this.second = model
        this.third = function
    }

    override fun invoke() {
        when (classId) {
            0 -> {
                val function = first as FocusOwner
                val model = second as MarketViewModel
                val function1 = third as Function1<Boolean, Unit>
                function.clearFocus()
                // Focus is cleared before anything else. Only index 0 resets the kind to All. The
                // Boolean callback receives true for every index.
                if (index == 0) model.setKind(BrowseKind.All)
                function1.invoke(true)
                return
            }
            1 -> {
                val function = first as Function2<Any?, Any?, Unit>
                val function1 = second as Function0<Unit>
                val state = third as State<MarketViewModel.BrowseUi>
                // Only index 0 reports a value: 3 when the current kind is Sequence and 2
                // otherwise, with null as the second argument. For example, a Sequence kind sends
                // (3, null). The no-argument callback then runs for every index.
                if (index == 0) {
                    val kind = (state.value).kind
                    function.invoke(
                        if (kind == BrowseKind.Sequence) 3 else 2,
                        null
                    )
                }
                function1.invoke()
                return
            }
            else -> {
                val function = third as Function1<Any?, Unit>
                val schedule = first as Trigger.Schedule
                val state = second as State<Boolean>
                val d = schedule.days
                val checked = (state.value as Boolean)
                // If the state is false, the result is only [i]. If it is true, i is removed when
                // present, or added and the list sorted. For example, days [1, 4] with i = 2 gives
                // [1, 2, 4] when true and [2] when false.
                val i = index
                // Removing the last remaining day keeps the schedule unchanged.
                val next = if (!checked) listOf(i)
                    else if (d.contains(i)) d.minus(i).ifEmpty { d }
                    else (d + i).sorted()
                // The existing schedule is not changed; the callback receives a copy carrying the
                // new days.
                function.invoke(schedule.copy(days = next))
                return
            }
        }
    }
}
