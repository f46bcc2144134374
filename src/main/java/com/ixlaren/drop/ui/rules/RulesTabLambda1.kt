/*
 * Runs one of several toggles picked by arity, each steered by the captured flag: when flag is
 * true the branch removes or clears, and when false it adds or sets. The changes go to a Compose
 * state, a share form, or a rebuilt Nsfw trigger passed to a callback.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.online.control.ControlGuild
import com.ixlaren.drop.ui.market.ShareForm

/** Toggle actions that depend on a captured [flag], chosen by [arity]. */
class RulesTabLambda1(
    private val first: Any?,
    private val second: Any?,
    private val flag: Boolean,
    private val arity: Int,
) : () -> Unit {

    /**
     * Stores form as first and setName as second, and always selects tag 2.
     */
    internal constructor(form: ShareForm, flag: Boolean, setName: String) : this(form, setName, flag, 2)

    @Suppress("UNCHECKED_CAST")
    override fun invoke() {
        when (arity) {
            0 -> {
                val id = (first as Level).id
                val state = second as MutableState<List<Any?>>
                // When flag is true the id is appended, otherwise it is removed; for example, [3]
                // with id 5 becomes [3, 5] or stays [3].
                state.value = if (flag) state.value + id else state.value - id
            }
            1 -> {
                val guild = first as ControlGuild
                (second as MutableState<Any?>).value = if (flag) null else guild.guildId
            }
            2 -> {
                val form = first as ShareForm
                val setName = second as String
                // When flag is true setName is dropped from pickedSets, otherwise it is added.
                val sets = if (flag) form.pickedSets - setName else form.pickedSets + setName
                form.pickedSets = sets
                // A single picked set also names the share when no title was typed.
                if (form.title.isBlank() && form.pickedSets.size == 1) {
                    form.title = form.pickedSets.first()
                }
            }
            else -> {
                val trigger = first as Trigger.Nsfw
                val function = second as (Trigger.Nsfw) -> Unit
                // When flag is true the "*" entry is removed and the other classes are kept; when
                // false all classes are replaced by just "*".
                val classes = if (flag) trigger.classes - "*" else listOf("*")
                function(trigger.copy(classes = classes))
            }
        }
    }
}
