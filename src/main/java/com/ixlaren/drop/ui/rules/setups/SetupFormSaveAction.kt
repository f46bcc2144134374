/*
 * Saves the setup form. It merges the pending typed input into the values, validates them, builds
 * a rule draft, and then either commits the draft or parks it for a stuck-screen confirmation. The
 * state holders are written in place, so after the call the form sees the merged values, an empty
 * typed map, and any error.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.rules.RulesViewModel
import com.ixlaren.drop.ui.rules.editor.STUCK_EXEMPT_TYPES
import com.ixlaren.drop.ui.rules.editor.`screenStuckRisk$risky`
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Intrinsics

class SetupFormSaveAction(
	private val `$ctx`: SetupContext,
	private val `$orig`: Rule,
	private val `$newId`: String,
	private val `$catalog`: List<PickableEffect>,
	private val `$valuesState`: MutableState<SetupValues>,
	private val `$typedState`: MutableState<Map<*, *>>,
	private val `$errorState`: MutableState<String?>,
	private val `$stuckForState`: MutableState<Rule?>,
	private val id: SetupId,
	private val rulesVm: RulesViewModel,
	val onSave: (Rule) -> Unit,
) : FunctionReferenceImpl(
		0,
		Intrinsics.Kotlin::class.java,
		"save",
		"SetupFormPage\$save(Lcom/ixlaren/drop/ui/rules/setups/SetupContext;Lcom/ixlaren/drop/core/model/Rule;Ljava/lang/String;Ljava/util/List;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Landroidx/compose/runtime/MutableState;Lcom/ixlaren/drop/ui/rules/setups/SetupId;Lcom/ixlaren/drop/ui/rules/RulesViewModel;Lkotlin/jvm/functions/Function1;)V",
		0,
	), () -> Any? {
	override fun invoke(): Any? {
			val typed =
				withTyped(`$valuesState`.value, `$typedState`.value)
			`$valuesState`.value = typed
			// The typed input is cleared before validation, so it is not merged a second time even
			// when the save stops on an error.
			`$typedState`.value = emptyMap<Any?, Any?>()
			val problem = missing(typed)
			if (problem != null) {
				`$errorState`.value = problem
				return Unit
			}
			val rule = setupDraft(typed, `$ctx`, `$orig`, `$newId`)
			val sp = `$catalog`.filter { it.type in STUCK_EXEMPT_TYPES }
			// The exempt set holds each exempt effect's name, its desktop form from
			// EffectIds.toDesktop, and the exempt types themselves.
			val sa = sp.flatMap { listOf(it.name, EffectIds.toDesktop(it.name)) }.toSet() + STUCK_EXEMPT_TYPES
			// Word and nudity setups can leave the screen stuck; a spiral shown more than half the time counts as stuck too
			val stuck = (typed is WordsValues || typed is NudityValues) &&
				`screenStuckRisk$risky`(sa, rule, LinkedHashSet(), emptyMap(), rule.steps) ||
				(typed is SpiralValues && (if (typed.mode == SpiralMode.Always) typed.pctAlways else typed.pctTriggered) > 50)
			// Example: SpiralValues in Always mode with pctAlways 60 counts as stuck, so the rule
			// goes to stuckForState instead of being committed.
			if (!stuck) {
				`SetupFormPage$commit`(id, rulesVm, onSave, rule)
			} else {
				`$stuckForState`.value = rule
			}
			return Unit
		}
	}
