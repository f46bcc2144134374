package com.ixlaren.drop.service

import android.util.Size

/**
 * True when [enabled] is false, or when [isStart] holds and a non-null [newSize] differs from
 * [lastHandledSize].
 */
fun captureSizeChanged(enabled: Boolean, newSize: Size?, lastHandledSize: Size?, isStart: Boolean): Boolean =
    !enabled || isStart && newSize != null && newSize != lastHandledSize
