/*
 * Packs many one-line state updates into one no-argument function. classId selects whether the
 * single captured MutableState is set to true, false or null, or flipped between true and false.
 * No branch reads or writes anything other than that one state object, and every branch returns
 * Unit.
 */
package com.ixlaren.drop.ui.rules

class ManualTabLambda6(
    val classId: Int,
    val slot0: androidx.compose.runtime.MutableState<Any?>
) : Function0<Any?> {


    override fun invoke(): Any? {

        // Mapping: 0, 1, 3, 8, 9, 10, 13, 17 and 25 set true. 4, 6, 11, 16, 18, 19, 21, 22, 26, 27
        // and 28 set false. 2, 7, 12, 14, 15, 20 and 24 set null. 5 and 23 toggle.
        when (classId) {
            0 -> {
                val it = slot0
                // Like every write below, this notifies Compose readers of the state, so screens
                // that depend on it recompose.
                it.value = true
                return kotlin.Unit
            }
            1 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            2 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            3 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            4 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            5 -> {
                val it = slot0 as androidx.compose.runtime.MutableState<kotlin.Any?>
                // Flipping casts the current value to Boolean, so the state must already hold true
                // or false. A null or a value of any other type throws.
                it.value = !(it.value as Boolean)
                return kotlin.Unit
            }
            6 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            7 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            8 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            9 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            10 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            11 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            12 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            13 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            14 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            15 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            16 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            17 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            18 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            19 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            20 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            21 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            22 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            23 -> {
                val it = slot0 as androidx.compose.runtime.MutableState<kotlin.Any?>
                // This is the same toggle as classId 5 and likewise needs a Boolean already in the
                // state.
                it.value = !(it.value as Boolean)
                return kotlin.Unit
            }
            24 -> {
                val it = slot0
                it.value = null
                return kotlin.Unit
            }
            25 -> {
                val it = slot0
                it.value = true
                return kotlin.Unit
            }
            26 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            27 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
            28 -> {
                val it = slot0
                it.value = false
                return kotlin.Unit
            }
        }
        // Any classId above 28 or below 0 falls through to setting false.
        return run {
            val it = slot0
            it.value = false
        }

    }

}
