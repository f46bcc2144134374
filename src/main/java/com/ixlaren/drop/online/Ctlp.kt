package com.ixlaren.drop.online

import com.ixlaren.drop.online.control.ControlMirror
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Holds the mirrored control snapshot of `/me` and `/control/settings`. */
class Ctlp {
    val state = MutableStateFlow<ControlMirror?>(null)
    val mirror: StateFlow<ControlMirror?> = state.asStateFlow()
}
