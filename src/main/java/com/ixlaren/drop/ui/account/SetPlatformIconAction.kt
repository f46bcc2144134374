package com.ixlaren.drop.ui.account

import androidx.compose.runtime.MutableState
import com.ixlaren.drop.online.LinkPlatform

/**
 * Each call sets state to this platform's icon key, so anything reading state redraws with it.
 */
private class SetPlatformIconAction(
    private val platform: LinkPlatform,
    private val state: MutableState<String>,
    private val classId: Int,
) : () -> Unit {
    override fun invoke() {
        when(classId) {
            0 -> state.value = platform.icon
            else -> state.value = platform.icon
        }
    }
}
