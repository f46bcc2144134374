package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.DropSelect
import com.ixlaren.drop.ui.components.FrostTile

/** The fade choices of the advanced section; AdvancedSectionLambda1 maps each to its envelope by position. */
enum class Fade { Instant, In, Slow }

/** The interval Level up starts at, the same 10 s the recount field shows when unset. */
internal const val DEFAULT_RECOUNT_MS = 10_000L

/** A select over [values], labelled by their text. */
@Composable
internal fun <T> FrostSelectMenu(values: List<T>, selected: T, onChange: (T) -> Unit) {
    DropSelect(null, selected.toString(), values.map { it.toString() }, { picked -> onChange(values.first { it.toString() == picked }) })
}

/** One archetype on the picker: its glyph, name and subtitle from ARCH_COPY. */
@Composable
internal fun RowScope.ArchetypeTile(arch: Arch, selected: Boolean, onClick: () -> Unit) {
    val copy = ARCH_COPY.getValue(arch)
    Column(Modifier.weight(1f).fillMaxHeight()) {
        FrostTile("${copy.glyph}  ${copy.name}\n${copy.sub}", selected, true, onClick)
    }
}

/** A chip showing [selected] that opens a menu of [options] (key to label); picking reports the option's index. */
@Composable
internal fun ValueChip(options: List<Pair<String, String>>, selected: String, onPick: (Int) -> Unit) {
    val shown = options.firstOrNull { it.first == selected }?.second ?: selected
    DropSelect(null, shown, options.map { it.second }, { picked -> onPick(options.indexOfFirst { it.second == picked }) })
}
