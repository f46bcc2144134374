/*
 * A no-argument callback that writes a value fixed by classId into one MutableState: a
 * LevelSheetTarget holding null, true, false, null or WHOLE_SCREEN_ZONE. ClassIds 13 to 17 write
 * false through setSequenceRowFlag and classId 20 writes true through it. Any classId below 0 or
 * above 28 writes false.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.ui.rules.editor.WHOLE_SCREEN_ZONE

/**
 * State setter shared by many call sites; [classId] selects the value written to [state].
 */
class RulesTabLambda7(
    val classId: Int,
    val state: MutableState<Any?>,
) : Function0<Unit> {

    override fun invoke() {
        when (classId) {
            // This is the only branch that builds a new object, so each call stores a fresh
            // LevelSheetTarget.
            0 -> state.value = LevelSheetTarget(null)
            1 -> state.value = false
            2 -> state.value = true
            3 -> state.value = true
            4 -> state.value = true
            5 -> state.value = true
            6 -> state.value = null
            7 -> state.value = null
            8 -> state.value = false
            9 -> state.value = false
            10 -> state.value = null
            11 -> state.value = true
            12 -> state.value = false
            // setSequenceRowFlag assigns the value directly, so these branches store the same
            // value a plain assignment of false would.
            13 -> setSequenceRowFlag(state, false)
            14 -> setSequenceRowFlag(state, false)
            15 -> setSequenceRowFlag(state, false)
            16 -> setSequenceRowFlag(state, false)
            17 -> setSequenceRowFlag(state, false)
            18 -> state.value = null
            19 -> state.value = null
            20 -> setSequenceRowFlag(state, true)
            21 -> state.value = true
            22 -> state.value = false
            23 -> state.value = true
            24 -> state.value = WHOLE_SCREEN_ZONE
            25 -> state.value = null
            26 -> state.value = null
            27 -> state.value = true
            28 -> state.value = null
            else -> state.value = false
        }
    }
}

/** The setter of a sequence row's remembered flag (its menu's expanded state). */
internal fun setSequenceRowFlag(state: MutableState<Any?>, value: Boolean) {
    state.value = value
}
