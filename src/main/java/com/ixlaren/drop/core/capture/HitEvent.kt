package com.ixlaren.drop.core.capture

import com.ixlaren.drop.core.model.DropRect

/** A line of text a scan found, cleaned to the dictionary, with where and when it was seen. */
data class HitEvent(val text: String, val region: DropRect?, val timeMs: Long)
