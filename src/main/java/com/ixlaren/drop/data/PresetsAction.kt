package com.ixlaren.drop.data

/** Callbacks with nothing to do, picked by [classId]; the menus pass one where no dismiss action is needed. */
class PresetsAction(private val classId: Int) : () -> Unit {
    override fun invoke() {
        when (classId) {
            // Does nothing.
            27 -> Unit
        }
    }
}
