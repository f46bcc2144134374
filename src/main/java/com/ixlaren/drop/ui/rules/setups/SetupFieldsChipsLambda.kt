package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow

/** The chips of a part row. `classId` 0 lays out the ChipFlow, 1 draws one chip per row entry;
 *  a tap adds the chip's id to the selected set or removes it, and hands the new set to `function`. */
class SetupFieldsChipsLambda(
	private val row: PartRow,
	private val set: Set<String>,
	private val function: (Set<String>) -> Unit,
	private val classId: Int,
) : Function3<Any?, Composer, Int, Unit> {
	override fun invoke(
		scope: Any?,
		composer: Composer,
		changed: Int,
	) {
		when (classId) {
		0 -> {
			// Runs the body unless the masked changed bits equal 16, which marks unchanged inputs;
			// otherwise the group is skipped whole.
			if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
				ChipFlow(
					null,
					rememberComposableLambda(1615083250, SetupFieldsChipsLambda(row, set, function, 1), composer),
					composer,
					48,
					1,
				)
			} else {
				composer.skipToGroupEnd()
			}
		}
		else -> {
			if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
				row.chips.forEach { (text, id) ->
					val on = id in set
					// The click handler is rebuilt when any value it captures changes, so a tap
					// never toggles against a stale set or state.
					val changedAny = composer.changed(function) or composer.changed(on) or
						composer.changedInstance(set) or composer.changed(id)
					var onClick = composer.rememberedValue()
					// Composer.Empty means nothing was remembered yet in this slot.
					if (changedAny || onClick === Composer.Empty) {
						onClick = SetupFieldsClickLambda(function, on, set, id)
						composer.updateRememberedValue(onClick)
					}
					Chip(
						text,
						null,
						on,
						false,
						false,
						null,
						onClick as () -> Unit,
						null,
						composer,
						0,
						186,
					)
				}
			} else {
				composer.skipToGroupEnd()
			}
		}
		}
	}
}
