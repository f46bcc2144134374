@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.runtime.Composable

/** One chip per option in a wrapping row; the [selected] one is marked and a tap picks another. */
@Composable
fun PickChips(options: List<String>, selected: String, onPick: (String) -> Unit) {
    ChipFlow {
        options.forEach { Chip(it, selected = it == selected, onClick = { onPick(it) }) }
    }
}
