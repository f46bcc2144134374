/*
 * Handles value changes for several editors chosen by classId: each stores the raw input or a flag
 * in state and reports a value to onResult, while the hex and millisecond editors report nothing
 * on unparseable input.
 */
package com.ixlaren.drop.ui.components

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.ui.rules.editor.COOLDOWN_PRESETS
import java.util.Locale

/** Value-change handlers that update [state] and report the parsed value to [onResult]. */
class KitLambda14(
    private val onResult: ((Any?) -> Unit),
    private val state: MutableState<Any?>,
    private val classId: Int,
) : ((Any?) -> Unit) {

    override fun invoke(o: Any?) {
        when (classId) {
            0 -> {
                state.value = (o as String)
                var candidate: String = o
                // A missing hash is added before parsing, so "FFAA00" is checked as "#FFAA00" and
                // reported as "#ffaa00".
                if (!candidate.startsWith("#")) {
                    candidate = "#${candidate}"
                }
                if (HexColor(candidate).argb() != null) {
                    onResult(HexColor(candidate.lowercase(Locale.US)))
                }
            }

            1 -> {
                state.value = (o as String)
                onResult(parseSeconds(o))
            }

            2 -> {
                onResult(o as Boolean)
                state.value = false
            }

            3 -> {
                // An index one past the presets selects the custom entry and only sets state true.
                // A preset value of zero or less is reported as null.
                if ((o as Int) == COOLDOWN_PRESETS.size) {
                    state.value = true
                } else {
                    state.value = false
                    onResult(
                        run {
                            val v: Long = (COOLDOWN_PRESETS[o].first)
                            if (v <= 0L) {
                                null
                            } else {
                                v
                            }
                        },
                    )
                }
            }

            4 -> {
                state.value = (o as String)
                // Text is stored even when invalid; " 250 " reports 250, while "abc" reports
                // nothing.
                val ms: Long? = o.trim().toLongOrNull()
                if (ms != null) {
                    onResult(ms)
                }
            }

            else -> {
                // true only sets state, while false reports false without touching state.
                if (o as Boolean) {
                    state.value = true
                } else {
                    onResult(false)
                }
            }
        }
    }
}
