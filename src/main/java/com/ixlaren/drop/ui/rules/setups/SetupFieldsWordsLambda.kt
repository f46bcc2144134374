/*
 * Composes a word-list field in two roles chosen by `classId`. Role 0 lays out the existing word
 * chips, then a FieldFlow whose content is a new role-1 instance, then a limit note. Role 1
 * renders the text input and the Add button. Both roles get the same words, limit and callbacks,
 * so the note and the button's enabled state agree on when `max` is reached. Callbacks are cached
 * in the composer's remembered slots and are rebuilt only when their inputs change.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.market.MarketHomeTabLambda12
import com.ixlaren.drop.ui.rules.editor.ZoneRowLambda4

/** Body of WordsField. `classId` 0 shows the word chips, the input row and the limit note;
 *  1 is the input row: a text field and an "Add" button. */
class SetupFieldsWordsLambda private constructor(
	private val classId: Int,
	private val words: List<String>,
	private val max: Int,
	private val `$onWords`: (List<String>) -> Unit,
	private val typed: String,
	private val onTyped: (String) -> Unit,
	private val emptyHint: String,
) : Function3<Any?, Composer, Int, Unit> {
	/**
	 * This constructor's parameter order selects role 1; the other selects role 0, and both fill
	 * the same fields.
	 */
	constructor(
		typed: String,
		onTyped: (String) -> Unit,
		words: List<String>,
		emptyHint: String,
		max: Int,
		onWords: (List<String>) -> Unit,
	) : this(1, words, max, onWords, typed, onTyped, emptyHint)

	constructor(
		words: List<String>,
		max: Int,
		onWords: (List<String>) -> Unit,
		typed: String,
		onTyped: (String) -> Unit,
		emptyHint: String,
	) : this(0, words, max, onWords, typed, onTyped, emptyHint)

	override fun invoke(
		scope: Any?,
		composer: Composer,
		changed: Int,
	) {
		when (classId) {
		0 -> {
			// The body is skipped through skipToGroupEnd whenever shouldExecute, given the
			// caller's change flags, reports that it need not run.
			if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
				if (words.isNotEmpty()) {
					// Each branch opens its own keyed replace group, and the shared
					// endReplaceGroup below closes whichever one was opened, which keeps the group
					// nesting balanced whether the chips are shown or not.
					composer.startReplaceGroup(463532231)
					ChipFlow(
						null,
						rememberComposableLambda(-369466140, MarketHomeTabLambda12(words, `$onWords`, 5), composer),
						composer,
						48,
						1,
					)
				} else {
					composer.startReplaceGroup(460957061)
				}
				composer.endReplaceGroup()
				FieldFlow(
					null,
					rememberComposableLambda(
						-117993481,
						SetupFieldsWordsLambda(typed, onTyped, words, emptyHint, max, `$onWords`),
						composer,
					),
					composer,
					48,
				)
				// Example: with max 5 and five words, the note reads "5 phrases is the limit", and
				// role 1 disables Add at that size.
				if (words.size >= max) {
					composer.startReplaceGroup(-1647596802)
					Note("$max phrases is the limit", null, composer, 0, 2)
				} else {
					composer.startReplaceGroup(460957061)
				}
				composer.endReplaceGroup()
			} else {
				composer.skipToGroupEnd()
			}
		}
		else -> {
			if (composer.shouldExecute((changed and 0x11) != 16, changed and 1)) {
				val changedTyped = composer.changed(onTyped)
				var onValueChange = composer.rememberedValue()
				if (changedTyped || onValueChange === Composer.Empty) {
					onValueChange = ZoneRowLambda4(4, onTyped)
					composer.updateRememberedValue(onValueChange)
				}
				FrostInput(
					typed,
					onValueChange as (String) -> Unit,
					Modifier.width(200.dp),
					if (words.isEmpty()) emptyHint else "add another\u2026",
					false,
					false,
					0.0f,
					null,
					0,
					0,
					null,
					0.0f,
					composer,
					0x180,
					0,
					4080,
				)
				// The add action captures words, typed and max as values, so it is rebuilt
				// whenever any of them or either callback changes; otherwise a click would add to
				// an outdated list.
				val changedInput = composer.changedInstance(words) or composer.changed(typed) or composer.changed(max)
				val changedAll = composer.changed(`$onWords`) or changedInput or composer.changed(onTyped)
				var onAdd = composer.rememberedValue()
				if (changedAll || onAdd === Composer.Empty) {
					onAdd = SetupFieldsWordsAddAction(max, typed, words, `$onWords`, onTyped)
					composer.updateRememberedValue(onAdd)
				}
				// Add is enabled only for non-blank text below the limit; for example, typed "  "
				// or words.size equal to max disables it.
				FrostButton(
					"Add",
					onAdd as () -> Unit,
					null,
					ButtonVariant.Secondary,
					null,
					null,
					false,
					!typed.isBlank() && words.size < max,
					composer,
					3078,
					116,
				)
			} else {
				composer.skipToGroupEnd()
			}
		}
		}
	}
}
