/*
 * Builds the no-argument click handlers for chip toggles, market installs and pending-selection
 * actions. Each public constructor fixes a `classId` and packs its arguments into the shared
 * target, flag, extra and extra2 slots, and `invoke` casts those slots back according to that id,
 * so every new variant needs a constructor and a matching branch with the same slot order.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.market.MarketListing
import com.ixlaren.drop.ui.market.MarketViewModel

/** Click handlers: 0 toggles a chip id in a set, 1 installs a market profile,
 *  2 clears a pending selection, else asks for confirmation or runs the action. */
class SetupFieldsClickLambda private constructor(
	private val classId: Int,
	private val target: Any?,
	private val flag: Boolean,
	private val extra: Any?,
	private val extra2: Any?,
) : () -> Any {
	constructor(model: MarketViewModel, listing: MarketListing?, flag: Boolean, state: MutableState<*>) :
		this(1, model, flag, listing, state)

	constructor(function: (Set<String>) -> Unit, flag: Boolean, set: Set<String>, text: String) :
		this(0, function, flag, set, text)

	constructor(flag: Boolean, function: () -> Unit, state: MutableState<Int?>, state2: MutableState<Boolean>) :
		this(2, function, flag, state, state2)

	override fun invoke(): Any {
		when (classId) {
		0 -> {
			val onSet = target as (Set<String>) -> Unit
			val set = extra as Set<String>
			val text = extra2 as String
			// Example: with set {"a","b"}, text "a" and flag true the result is {"b"}; with flag
			// false and text "c" it is {"a","b","c"}.
			onSet(if (flag) set - text else set + text)
		}
		1 -> {
			val listing = extra as MarketListing?
			(target as MarketViewModel).installProfile((extra2 as MutableState<MarketViewModel.DetailUi>).value.id, listing?.title, flag)
		}
		else -> {
			val state = extra as MutableState<Int?>
			// A pending selection comes first: a tap while one is set only clears it, and the
			// confirmation or action needs a further tap.
			if (state.value != null) {
				state.value = null
			} else if (flag) {
				(extra2 as MutableState<Boolean>).value = true
			} else {
				(target as () -> Unit).invoke()
			}
		}
		}
		return Unit
	}
}
