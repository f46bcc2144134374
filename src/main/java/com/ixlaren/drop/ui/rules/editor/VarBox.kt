package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** A freehand text box with the value it was written against. */
class VarBox(
    written: Long,
    text: String,
) {
    /**
     * This is a plain field, so changing it alone triggers no recomposition, unlike text.
     */
    var written: Long = written
    var text by mutableStateOf(text)
}
