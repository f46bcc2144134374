package com.ixlaren.drop.core.engine

import com.ixlaren.drop.core.model.DropRect

/** One read word and where it sits on screen. */
data class TextWord(val text: String, val region: DropRect)
