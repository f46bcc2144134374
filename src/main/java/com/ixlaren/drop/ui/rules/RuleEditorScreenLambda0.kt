/*
 * Runs one of two no-argument editor actions, chosen by a tag that the public constructors set.
 * One handles a back press by unwinding one layer of editor state. The other applies a picked
 * effect to the current ApplyEffect step. Both variants share the same untyped slots, and invoke
 * casts them back by tag, so each constructor's argument order must match the casts in its branch.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.effects.EffectPurpose
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.selectedEffectStep
import com.ixlaren.drop.ui.rules.editor.ZoneRequest
import kotlinx.serialization.json.JsonObject

// Two actions share this class; `$id` selects which one runs.
class RuleEditorScreenLambda0 private constructor(
    private val `$id`: Int,
    private val `$subject`: Any?,
    private val `$firstFlag`: Boolean,
    private val `$secondFlag`: Boolean,
    private val `$action`: Any?,
    private val `$state`: MutableState<*>,
    private val `$extra1`: Any?,
    private val `$extra2`: Any?,
    private val `$extra3`: Any?,
) : Function0<Unit> {

    /**
     * Tag 0 layout: rule goes to `$subject`, onBack to `$action` and zoneRequest to `$state`.
     * Picking, warned and confirmDiscard fill the three extra slots.
     */
    constructor(
        rule: Rule?,
        firstFlag: Boolean,
        secondFlag: Boolean,
        onBack: () -> Unit,
        zoneRequest: MutableState<ZoneRequest?>,
        picking: MutableState<Boolean>,
        warned: MutableState<Boolean>,
        confirmDiscard: MutableState<Boolean>,
    ) : this(0, rule, firstFlag, secondFlag, onBack, zoneRequest, picking, warned, confirmDiscard)

    /**
     * Tag 1 layout: current goes to `$action` and purpose to `$state`. Label, params and onChange
     * fill the extra slots in that order.
     */
    constructor(
        effect: PickableEffect,
        firstFlag: Boolean,
        secondFlag: Boolean,
        current: DoStep.ApplyEffect,
        label: String,
        params: JsonObject,
        onChange: (DoStep.ApplyEffect) -> Unit,
        purpose: MutableState<EffectPurpose>,
    ) : this(1, effect, firstFlag, secondFlag, current, purpose, label, params, onChange)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (`$id`) {
            0 -> {
                // Back press: dismiss the zone request, leave the picker, warn once, confirm discard, or go back.
                val rule = `$subject` as Rule?
                val onBack = `$action` as () -> Unit
                val picking = `$extra1` as MutableState<Boolean>
                val warned = `$extra2` as MutableState<Boolean>
                val confirmDiscard = `$extra3` as MutableState<Boolean>
                val zoneRequest = `$state` as MutableState<ZoneRequest?>
                // Each press changes at most one state, and the order of checks sets priority.
                // Leaving the picker needs a non-null rule. Example: with picking true, rule null,
                // firstFlag true and warned false, the first press only sets warned. A second
                // press then falls through to confirmDiscard if secondFlag is set, or else to
                // onBack.
                if (zoneRequest.value != null) {
                    zoneRequest.value = null
                } else if (picking.value && rule != null) {
                    picking.value = false
                } else if (picking.value && `$firstFlag` && !warned.value) {
                    warned.value = true
                } else if (`$secondFlag`) {
                    confirmDiscard.value = true
                } else {
                    onBack.invoke()
                }
            }
            else -> {
                val effect = `$subject` as PickableEffect
                val current = `$action` as DoStep.ApplyEffect
                val label = `$extra1` as String
                val params = `$extra2` as JsonObject
                val onChange = `$extra3` as (DoStep.ApplyEffect) -> Unit
                val selected = selectedEffectStep(
                    effect,
                    `$state`.value as EffectPurpose,
                    `$firstFlag`,
                    `$secondFlag`,
                    current,
                    label,
                    params,
                )
                // The branch calls onChange only for a non-null step that differs from current, so
                // picking the same result again writes nothing.
                if (selected != null && selected != current) {
                    onChange.invoke(selected)
                }
            }
        }
    }
}
