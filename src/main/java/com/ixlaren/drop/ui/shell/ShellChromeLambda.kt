package com.ixlaren.drop.ui.shell

import androidx.compose.runtime.Composable

import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.ui.DropAppActions

/**
 * Draws SessionStrip again from the state, entries and actions it holds.
 * Both branches are identical, so classId has no effect on the output.
 */
@Composable
fun ShellChromeLambda(state: ServiceState, entries: List<*>, actions: DropAppActions, classId: Int) {
        when (classId) {
            0 -> SessionStrip(state, entries, actions)
            else -> SessionStrip(state, entries, actions)
        }
}
