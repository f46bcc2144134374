package com.ixlaren.drop.ui.control

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** Which Control sheet is open app-wide (null: none); ControlSheetsHost shows it. */
object ControlSheets {
    enum class Sheet { Pause }

    val _open = MutableStateFlow<Sheet?>(null)
    val open: StateFlow<Sheet?> = _open

    fun show(sheet: Sheet) {
        _open.value = sheet
    }
}
