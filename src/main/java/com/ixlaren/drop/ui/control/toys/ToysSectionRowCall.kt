/*
 * Replays one of two row composables with stored arguments when invoked with a composer. The two
 * public constructors pack their different parameters into the shared fields, and invoke unpacks
 * them by kind.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixlaren.drop.ui.control.toys

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.model.VarFormat
import com.ixlaren.drop.ui.rules.editor.VarValueField

/** Redraws a shock row (kind 0) or a variable value field (kind 1) with the arguments it was built with. */
class ToysSectionRowCall private constructor(
    private val kind: Int,
    private val subject: Any?,
    private val extra: Any?,
    private val number: Int,
    private val value: Long,
    private val flag: Boolean,
    private val mask: Int,
) : (Composer, Int) -> Unit {
    constructor(vm: ToysViewModel, bodyPart: String, intensity: Int, levelCap: Long, enabled: Boolean, mask: Int) :
        this(0, vm, bodyPart, intensity, levelCap, enabled, mask)

    /**
     * Here number holds changed and mask holds defaults; invoke reads number for this kind, so
     * defaults is stored but not passed on.
     */
    constructor(value: Long, format: VarFormat, enabled: Boolean, onChange: (Long) -> Unit, changed: Int, defaults: Int) :
        this(1, format, onChange, changed, value, enabled, defaults)

    /**
     * The flags come from mask for kind 0 and from number for kind 1, each with its lowest bit
     * set, so a changed of 6 becomes 7 before updateChangedFlags.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(composer: Composer, changed: Int) {
        val row: @Composable () -> Unit = { when (kind) {
            0 -> ShockRow(subject as ToysViewModel, extra as String, number, value, flag)
            else -> VarValueField(value, subject as VarFormat, flag, extra as (Long) -> Unit)
        } }
        (row as (Composer, Int) -> Unit)(composer, updateChangedFlags(if (kind == 0) mask or 1 else number or 1))
    }
}
