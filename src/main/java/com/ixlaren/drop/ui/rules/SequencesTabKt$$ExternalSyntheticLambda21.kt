/*
 * Calls one of ten composables again with the arguments captured when it was built, choosing by
 * $r8$classId: the sequences tab, an effect spec layer, a flash card layer, a control tab, an
 * effect customise sheet, a market effect sheet, a publish form, a test row, an add-rule page or a
 * name sheet. Four typed constructors fix ids 7, 2, 8 and 4, and a general one takes the id from
 * its caller. Each branch casts the six fields back to its target's parameter types, so a value
 * stored under the wrong id fails the cast. f$5 is the caller's changed flags in most branches but
 * a defaults value in branches 2 and 4.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.ComposerImpl
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Test
import com.ixlaren.drop.effects.ClockUseKt
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.MarketDetail
import com.ixlaren.drop.ui.`DropAppKt$DropApp$actions$1$1`
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.DiscordPageKt
import com.ixlaren.drop.ui.effects.EffectIconKt
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.market.AppLinksKt
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.PublishEntry
import com.ixlaren.drop.ui.rules.editor.LogicStepFieldsKt
import com.ixlaren.drop.ui.rules.setups.SetupFormsKt
import com.ixlaren.drop.ui.settings.HintsKt

import kotlinx.serialization.json.JsonObject

class `SequencesTabKt$$ExternalSyntheticLambda21` : Function2<Any?, Any?, Any?> {
    // Selects which of the merged lambda bodies runs in invoke
    @JvmField val `$r8$classId`: Int
    /**
     * The slots change type with the class id; f$4 holds a callback in most branches, but branch 2
     * keeps a String there.
     */
    @JvmField val `f$0`: Any?
    @JvmField val `f$1`: Any?
    @JvmField val `f$2`: Any?
    @JvmField val `f$4`: Any?
    @JvmField val `f$3`: Any?
    @JvmField val `f$5`: Int

    /**
     * Builds branch 7, putting onChange in f$4 and onRemove in f$3, which are the slots branch 7
     * reads them from.
     */
    constructor(test: Test?, list: List<*>?, map: Map<*, *>?, onChange: Function1<*, *>?, onRemove: Function0<*>?,
            changed: Int) {
        `$r8$classId` = 7
        `f$0` = test
        `f$1` = list
        `f$2` = map
        `f$4` = onChange
        `f$3` = onRemove
        `f$5` = changed
    }

    override fun invoke(composerValue: Any?, changedValue: Any?): Any? {
        when (`$r8$classId`) {
            0 -> {
                val model = `f$0` as RulesViewModel?
                val actions = `f$1` as `DropAppKt$DropApp$actions$1$1`?
                val profile = `f$2` as Profile?
                val modifier = `f$3` as Modifier?
                val function = `f$4` as Function1<*, *>?
                val composer = composerValue as ComposerImpl
                // f$5 or 1 sets bit 0 of the stored flags before they go through
                // updateChangedFlags; for f$5 = 6 the value handed in is 7, and 7 stays 7.
                RulesTabKt.SequencesTab(model, actions, profile, modifier, function, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            1 -> {
                val spec = `f$0` as EffectSpec?
                val firstAction = `f$1` as Function0<*>?
                val secondAction = `f$2` as Function0<*>?
                val state = `f$3` as State<*>?
                val content = `f$4` as Function2<*, *, *>?
                val composer = composerValue as ComposerImpl
                ClockUseKt.EffectSpecLayer(spec, firstAction, secondAction, state, content, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            2 -> {
                val text = `f$0` as String?
                val secondText = `f$1` as String?
                val thirdText = `f$2` as String?
                val amount = `f$3` as Float?
                val fourthText = `f$4` as String?
                val composer = composerValue as ComposerImpl
                // Unlike most branches, this one derives the flags from the constant 1 and hands
                // f$5 over as the final argument, because its constructor stored defaults there.
                ClockUseKt.FlashCardLayer_Ntyi4wE(text, secondText, thirdText, amount, fourthText, composer,
                        AnchoredGroupPath.updateChangedFlags(1), `f$5`)
            }
            3 -> {
                val model = `f$0` as ControlViewModel?
                val actions = `f$1` as `DropAppKt$DropApp$actions$1$1`?
                val firstAction = `f$2` as Function0<*>?
                val secondAction = `f$3` as Function0<*>?
                val thirdAction = `f$4` as Function0<*>?
                val composer = composerValue as ComposerImpl
                DiscordPageKt.ControlMeTab(model, actions, firstAction, secondAction, thirdAction, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            4 -> {
                val name = `f$0` as String?
                val options = `f$1` as JsonObject?
                val onChange = `f$4` as Function1<*, *>?
                val firstAction = `f$2` as Function0<*>?
                val secondAction = `f$3` as Function0<*>?
                val composer = composerValue as ComposerImpl
                // Like branch 2, this one uses a fixed flags value and passes the stored defaults
                // in f$5 as the last argument.
                EffectIconKt.EffectCustomiseSheet(name, options, onChange, firstAction, secondAction, composer,
                        AnchoredGroupPath.updateChangedFlags(3073), `f$5`)
            }
            5 -> {
                val effect = `f$0` as PickableEffect?
                val stats = `f$1` as EffectStats?
                val firstAction = `f$2` as Function0<*>?
                val secondAction = `f$3` as Function0<*>?
                val thirdAction = `f$4` as Function0<*>?
                val composer = composerValue as ComposerImpl
                AppLinksKt.MarketEffectSheet(effect, stats, firstAction, secondAction, thirdAction, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            6 -> {
                val model = `f$0` as MarketViewModel?
                val entry = `f$1` as PublishEntry?
                val detail = `f$2` as MarketDetail?
                val firstAction = `f$3` as Function0<*>?
                val secondAction = `f$4` as Function0<*>?
                val composer = composerValue as ComposerImpl
                // The publish form takes its two actions from f$3 and f$4, filled by the general
                // constructor's fourth and function parameters.
                AppLinksKt.MarketPublishForm(model, entry, detail, firstAction, secondAction, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            7 -> {
                val test = `f$0` as Test?
                val list = `f$1` as List<*>?
                val map = `f$2` as Map<*, *>?
                val onChange = `f$4` as Function1<*, *>?
                val onRemove = `f$3` as Function0<*>?
                val composer = composerValue as ComposerImpl
                LogicStepFieldsKt.TestRow(test, list, map, onChange, onRemove, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            8 -> {
                val text = `f$0` as String?
                val firstAction = `f$1` as Function0<*>?
                val onChange = `f$4` as Function1<*, *>?
                val secondAction = `f$2` as Function0<*>?
                val thirdAction = `f$3` as Function0<*>?
                val composer = composerValue as ComposerImpl
                // Reads onChange from f$4 and the two trailing actions from f$2 and f$3, the slots
                // the id-8 constructor assigned.
                SetupFormsKt.AddRulePage(text, firstAction, onChange, secondAction, thirdAction, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
            else -> {
                // Any id outside 0 to 8 ends here, so a wrong id given to the general constructor
                // casts its fields as NameSheet arguments.
                val title = `f$0` as String?
                val name = `f$1` as String?
                val hint = `f$2` as String?
                val onClose = `f$3` as Function0<*>?
                val onSubmit = `f$4` as Function1<*, *>?
                val composer = composerValue as ComposerImpl
                HintsKt.NameSheet(title, name, hint, onClose, onSubmit, composer,
                        AnchoredGroupPath.updateChangedFlags(`f$5` or 1))
            }
        }
        // Every branch calls its composable only for its effect, and the result is always Unit.
        return Unit
    }

    /**
     * General layout: four values in f$0 to f$3, a Function in f$4 and changed flags in f$5. Ids
     * 2, 4, 7 and 8 also have typed constructors in this class.
     */
    constructor(first: Any?, second: Any?, third: Any?, fourth: Any?, function: Function<*>?, changed: Int,
            classId: Int) {
        `$r8$classId` = classId
        `f$0` = first
        `f$1` = second
        `f$2` = third
        `f$3` = fourth
        `f$4` = function
        `f$5` = changed
    }

    /**
     * Builds branch 2; defaults goes into f$5 and the Float amount into f$3, the slot branch 2
     * casts to Float?.
     */
    constructor(text: String?, secondText: String?, thirdText: String?, amount: Float?, fourthText: String?,
            changed: Int, defaults: Int) {
        `$r8$classId` = 2
        `f$0` = text
        `f$1` = secondText
        `f$2` = thirdText
        `f$3` = amount
        `f$4` = fourthText
        `f$5` = defaults
    }

    /**
     * Builds branch 8 with the slot layout that branch reads: text first, onChange in f$4 and the
     * later actions in f$2 and f$3.
     */
    constructor(text: String?, firstAction: Function0<*>?, onChange: Function1<*, *>?, secondAction: Function0<*>?,
            thirdAction: Function0<*>?, changed: Int) {
        `$r8$classId` = 8
        `f$0` = text
        `f$1` = firstAction
        `f$4` = onChange
        `f$2` = secondAction
        `f$3` = thirdAction
        `f$5` = changed
    }

    /**
     * Builds branch 4; as in branch 2, f$5 receives defaults, onChange lands in f$4 and the two
     * actions fill f$2 and f$3.
     */
    constructor(name: String?, options: JsonObject?, onChange: Function1<*, *>?, firstAction: Function0<*>?,
            secondAction: Function0<*>?, changed: Int, defaults: Int) {
        `$r8$classId` = 4
        `f$0` = name
        `f$1` = options
        `f$4` = onChange
        `f$2` = firstAction
        `f$3` = secondAction
        `f$5` = defaults
    }
}
