/*
 * A restartable composition callback that calls one of two composables again with the arguments it
 * captured. Each constructor fixes classId and spreads its arguments over shared, loosely typed
 * fields. invoke reads the same slots back with casts, so a constructor's slot layout and its
 * invoke branch must stay in step, or invoke fails with a ClassCastException. Both branches pass
 * on the Composer that invoke receives, together with flags from updateChangedFlags applied to a
 * constant fixed for each branch.
 */
package com.ixlaren.drop.ui.rules

import android.graphics.Bitmap

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambdaImpl
import androidx.compose.runtime.updateChangedFlags

import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.market.MarketPublishOptional

/**
 * Recompose callback shared by two call sites: [classId] 0 redraws a rule readback row,
 * any other value redraws the optional market publish block.
 */
class RulesTabLambda5 : Function2<Composer, Int, Unit> {
    val classId: Int
    /**
     * Holds the Rule for classId 0 and the Bitmap otherwise; secondary, the two collections and
     * the extras are shared between the two layouts in the same way.
     */
    val primary: Any?
    val firstFlag: Boolean
    val secondary: Any?
    val firstCollection: Any?
    val secondCollection: Any?
    val secondFlag: Boolean
    val firstCallback: Function0<Unit>
    val secondCallback: Function0<Unit>
    val firstExtra: Any?
    val secondExtra: Any?
    val lastArgument: Function<*>

    /**
     * Market-publish layout: the arguments keep constructor order through secondCallback, then
     * thirdCallback, firstHandler and secondHandler go into firstExtra, secondExtra and
     * lastArgument.
     */
    constructor(bitmap: Bitmap, firstFlag: Boolean, text: String, list: List<*>, arrayList: ArrayList<*>, secondFlag: Boolean, firstCallback: Function0<Unit>, secondCallback: Function0<Unit>, thirdCallback: Function0<Unit>, firstHandler: Function1<*, Unit>, secondHandler: Function1<*, Unit>, flags: Int) {
        this.classId = 1
        this.primary = bitmap
        this.firstFlag = firstFlag
        this.secondary = text
        this.firstCollection = list
        this.secondCollection = arrayList
        this.secondFlag = secondFlag
        this.firstCallback = firstCallback
        this.secondCallback = secondCallback
        this.firstExtra = thirdCallback
        this.secondExtra = firstHandler
        this.lastArgument = secondHandler
    }

    /**
     * Readback-row layout: the set goes to secondary, the two maps to the collections, settings
     * and effectNames to the extras, and content to lastArgument.
     */
    constructor(rule: Rule, firstFlag: Boolean, set: Set<*>, map: Map<*, *>, secondMap: Map<*, *>, settings: SettingsRepository.Settings, effectNames: EffectNames, secondFlag: Boolean, firstCallback: Function0<Unit>, secondCallback: Function0<Unit>, content: ComposableLambdaImpl, flags: Int) {
        this.classId = 0
        this.primary = rule
        this.firstFlag = firstFlag
        this.secondary = set
        this.firstCollection = map
        this.secondCollection = secondMap
        this.firstExtra = settings
        this.secondExtra = effectNames
        this.secondFlag = secondFlag
        this.firstCallback = firstCallback
        this.secondCallback = secondCallback
        this.lastArgument = content
    }

    override fun invoke(composer: Composer, changed: Int) {
        when (classId) {
            0 -> {
                val rule = primary as Rule
                val set = secondary as Set<*>
                val map = firstCollection as Map<*, *>
                val secondMap = secondCollection as Map<*, *>
                val settings = firstExtra as SettingsRepository.Settings
                val effectNames = secondExtra as EffectNames
                // lastArgument is declared as Function<*>, so the readback layout's
                // ComposableLambdaImpl is cast back to its own type here.
                val content = lastArgument as ComposableLambdaImpl
                val updatedFlags = updateChangedFlags(1)
                RuleReadbackRow(rule, firstFlag, set, map, secondMap, settings, effectNames, secondFlag, firstCallback, secondCallback, content, composer, updatedFlags)
            }
            else -> {
                val bitmap = primary as Bitmap
                val text = secondary as String
                val list = firstCollection as List<*>
                val arrayList = secondCollection as ArrayList<*>
                // The extra slots are typed Any?, so they are cast back to function types here,
                // matching what the market-publish constructor stored in them.
                val thirdCallback = firstExtra as Function0<*>
                val firstHandler = secondExtra as Function1<*, *>
                val secondHandler = lastArgument as Function1<*, *>
                val updatedFlags = updateChangedFlags(12582913)
                MarketPublishOptional(bitmap, firstFlag, text, list, arrayList, secondFlag, firstCallback, secondCallback, thirdCallback, firstHandler, secondHandler, composer, updatedFlags)
            }
        }
    }
}
