/*
 * Holds the arguments of one composable call and replays that call when invoked with a composer
 * and flags, choosing the composable by kind. The fields hold that composable's arguments in a
 * fixed order, so subject, flag and extra must carry the types their kind casts them to.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.Composer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.updateChangedFlags
import androidx.compose.ui.Modifier
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.online.ConsoleMember
import com.ixlaren.drop.ui.effects.PreviewStage
import com.ixlaren.drop.ui.effects.TextPreviewStage
import com.ixlaren.drop.ui.friends.MemberRow

/**
 * Redraws one of several composables with the arguments it was built with:
 * kind 0 the toys section, 1 an effect preview, 2 a text preview, any other a member row.
 */
class ToysSectionContentCall(
    private val subject: Any?,
    private val flag: Boolean,
    private val extra: Any?,
    private val mask: Int,
    private val kind: Int,
) : (Composer, Int) -> Unit {
    /**
     * This constructor is used for the toys section: the action goes into subject and the view
     * model into extra, with kind 0.
     */
    constructor(flag: Boolean, action: () -> Unit, vm: ToysViewModel, mask: Int) : this(action, flag, vm, mask, 0)

    /**
     * The incoming changed value is ignored; the stored mask, with its lowest bit set, goes
     * through updateChangedFlags, and a field of the wrong type throws ClassCastException at its
     * cast.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val content: @Composable () -> Unit = { when (kind) {
            0 -> ToysSection(flag, subject as () -> Unit, extra as ToysViewModel)
            1 -> PreviewStage(subject as EffectSpec, flag, extra as Modifier)
            2 -> TextPreviewStage(subject as FilterSpec, flag, extra as Modifier)
            else -> MemberRow(subject as ConsoleMember, flag, extra as @Composable () -> Unit)
        } }
        (content as (Composer, Int) -> Unit)(composer, updateChangedFlags(mask or 1))
    }
}
