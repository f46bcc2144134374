/*
 * Stores every WordsField argument, together with its change and default flags, so the composition
 * can call the field again by itself.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags

/** Re-runs WordsField with the same arguments when its scope recomposes. */
class SetupFieldsWordsRestartLambda(
	private val text: String,
	private val words: List<String>,
	private val typed: String,
	private val onWords: (List<String>) -> Unit,
	private val onTyped: (String) -> Unit,
	private val hint: String,
	private val extraText: String,
	private val max: Int,
	private val flag: Boolean,
	private val changedFlags: Int,
	private val defaultFlags: Int,
) : Function2<Composer, Int, Unit> {
	override fun invoke(composer: Composer, changed: Int) {
		// Bit 0 is set on the stored flags before they pass through updateChangedFlags; the
		// incoming `changed` value is ignored.
		val updatedFlags = updateChangedFlags(changedFlags or 1)
		WordsField(text, words, typed, onWords, onTyped, hint, extraText, max, flag, composer, updatedFlags, defaultFlags)
	}
}
