/*
 * Wraps a captured list as a one-argument function that reads the element at a numeric index. Each
 * classId branch performs the same lookup, and the call returns null.
 */
package com.ixlaren.drop.ui.rules

import kotlin.jvm.internal.Lambda

class ManualTabItemsLambda(
    val items: List<Any?>,
    val classId: Int
) : Lambda<Any?>(1), Function1<Any?, Any?> {


    override fun invoke(it: Any?): Any? {

        when (classId) {
            0 -> {
                // Any Number works as the index once converted with toInt, so 2.9 reads element 2.
                // A non-number, or an index outside the list, throws.
                items.get((it as kotlin.Number).toInt())
            }
            1 -> {
                items.get((it as kotlin.Number).toInt())
            }
            2 -> {
                items.get((it as kotlin.Number).toInt())
            }
            3 -> {
                items.get((it as kotlin.Number).toInt())
            }
            4 -> {
                items.get((it as kotlin.Number).toInt())
            }
            5 -> {
                items.get((it as kotlin.Number).toInt())
            }
            6 -> {
                items.get((it as kotlin.Number).toInt())
            }
            else -> {
                items.get((it as kotlin.Number).toInt())
            }
        }
        return null
    }

}
