package com.ixlaren.drop.overlay

import androidx.compose.runtime.State

/** Reads the current value of a [State]. */
internal class CensorWindowsStateReader<T>(private val s: State<T>) : () -> T {
    /**
     * Reads the value on every call instead of capturing it once.
     */
    override fun invoke(): T = s.value
}
