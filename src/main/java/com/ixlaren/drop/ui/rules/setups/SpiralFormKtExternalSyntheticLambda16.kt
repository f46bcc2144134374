/*
 * Serves three unrelated callbacks, picked by kind. One is a percent slider that reports a key and
 * a value. One moves a do step within a list held in a MutableState. One replaces a single test of
 * an If step. The fields first and second are untyped, and each branch casts them to what it
 * needs, so the constructor arguments must match the kind.
 */
package com.ixlaren.drop.ui.rules.setups

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Test
import kotlin.math.roundToInt

// Kind 0: percent slider, kind 1: moves a step in a list, other kinds: replaces a test of an If step.
class SpiralFormKtExternalSyntheticLambda16 : (Any?) -> Unit {
    private val kind: Int
    private val index: Int
    /**
     * Holds the callback, or the list for kind 1.
     */
    private val first: Any
    private val second: Any

    constructor(function: Function<*>, value: Any, index: Int, kind: Int) {
        this.kind = kind
        this.first = function
        this.second = value
        this.index = index
    }

    override fun invoke(o: Any?) {
        when (kind) {
            0 -> {
                @Suppress("UNCHECKED_CAST")
                val function = first as (String, Double?) -> Unit
                val key = second as String
                val roundToInt = (o as Float).roundToInt()
                // Here index holds the default value, which is passed on as null.
                val number: Int? = if (roundToInt == index) null else roundToInt
                // With index 50, a slider at 72.4f sends 0.72 and one at 50.3f sends null.
                function(key, if (number != null) number / 100.0 else null)
            }
            1 -> {
                @Suppress("UNCHECKED_CAST")
                val list = first as ArrayList<DoStep>
                @Suppress("UNCHECKED_CAST")
                val mutableState = second as MutableState<List<DoStep>>
                val offset = o as Int
                val target = offset + index
                // o is a relative offset, such as -1 for the previous position, and a target
                // outside the list leaves everything unchanged.
                if (target >= 0 && target < list.size) {
                    // The swap works on a new list, so the state receives a new instance.
                    val mutableList = list.toMutableList()
                    val step = mutableList[index]
                    mutableList[index] = mutableList[target]
                    mutableList[target] = step
                    mutableState.value = mutableList
                }
            }
            else -> {
                @Suppress("UNCHECKED_CAST")
                val function = first as (DoStep) -> Unit
                val step = second as DoStep.If
                val test = o as Test
                // index must lie within step.of, and the If step is copied with the new test list.
                val tests = step.of.toMutableList()
                tests[index] = test
                function(step.copy(of = tests))
            }
        }
    }

    constructor(index: Int, state: MutableState<List<DoStep>>, list: ArrayList<DoStep>) {
        this.kind = 1
        this.index = index
        this.first = list
        this.second = state
    }
}
