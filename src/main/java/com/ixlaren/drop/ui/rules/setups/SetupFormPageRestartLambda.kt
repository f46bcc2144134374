/*
 * Stores all SetupFormPage arguments, together with its two words of change flags, so the page can
 * be run again when its recompose scope is invalidated.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.effects.PickableEffect

/** Re-runs SetupFormPage with the same arguments when its scope recomposes. */
class SetupFormPageRestartLambda(
	private val values: SetupValues,
	private val orig: Rule,
	private val newId: String,
	private val ctx: SetupContext,
	private val catalog: List<PickableEffect>,
	private val settings: SettingsRepository.Settings,
	private val text: String,
	private val callback: (Any?) -> Unit,
	private val action: () -> Unit,
	private val secondAction: () -> Unit,
	private val secondCallback: (Any?) -> Unit,
	private val thirdCallback: (Any?) -> Unit,
	private val changedFlags: Int,
	private val changedFlagsHigh: Int,
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		// Only the low flag word gets bit 0 set, the high word goes through updateChangedFlags as
		// it is, and the incoming `changed` value is not used.
		val updatedFlags = updateChangedFlags(changedFlags or 1)
		val updatedFlagsHigh = updateChangedFlags(changedFlagsHigh)
		// The arguments are passed back in the captured order, followed by the composer and both
		// updated flag words.
		SetupFormPage(
			values,
			orig,
			newId,
			ctx,
			catalog,
			settings,
			text,
			callback,
			action,
			secondAction,
			secondCallback,
			thirdCallback,
			composer,
			updatedFlags,
			updatedFlagsHigh,
		)
	}
}
