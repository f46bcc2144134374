package com.ixlaren.drop.ui.rules.editor

/** A reason a Barrier can't be saved yet, with the editor [step] it points to. */
internal data class BarrierProblem(val message: String, val step: Int)
