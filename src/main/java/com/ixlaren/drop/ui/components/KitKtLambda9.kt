package com.ixlaren.drop.ui.components

// Every classId passes the captured index to the callback.
internal class KitKtLambda9(
    private val onPick: (Int) -> Unit,
    private val value: Int,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        // Each instance always reports the index it was built with.
        onPick(value)
    }
}
