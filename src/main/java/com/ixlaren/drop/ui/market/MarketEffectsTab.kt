package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.effects.PickableEffect
import com.ixlaren.drop.ui.effects.rememberEffectCatalog
import java.util.Locale

/**
 * Any sort key outside these falls back to trending order.
 */
val FX_SORTS = listOf("trending", "new", "installs")

/**
 * Whether an effect matches the search query: the trimmed, lower-cased query is looked up in
 * the effect's label, blurb and category. A blank query matches everything.
 */
fun matchesEffect(fx: PickableEffect, query: String): Boolean {
    val q = query.trim().lowercase(Locale.ROOT)
    if (q.isEmpty()) return true
    // Fields are joined with spaces, so a match can only span two fields if the query has the
    // space too.
    val haystack = listOf(fx.label, effectBlurb(fx), fx.category).joinToString(" ").lowercase(Locale.ROOT)
    return haystack.contains(q)
}

/**
 * Rank effects for the requested sort: primary stat descending, secondary stat descending as a
 * tiebreak, then the list's own order for anything still level. Without loaded stats the list
 * comes back unchanged.
 */
fun sortEffects(list: List<PickableEffect>, stats: EffectStats, sort: String): List<PickableEffect> {
    // Until stats load, the catalogue order is kept.
    if (stats.byId.isEmpty()) return list

    /** The (primary, secondary) stat an effect ranks by; (-1, -1) when it has no stats row. */
    fun rank(effect: PickableEffect): Pair<Long?, Long> {
        // An effect with no stats row ranks -1, below any real stat. A null primary (addedAt)
        // sorts below even that.
        val st = stats.byId[effect.name] ?: return (-1L to -1L)
        return when (sort) {
            "new" -> st.addedAt to st.installs
            "installs" -> st.installs to st.trending
            else -> st.trending to st.installs
        }
    }

    // The original index is the last tiebreak, so effects level on both stats keep the catalogue's
    // order. With duplicate names, associate keeps the last index.
    val position = list.withIndex().associate { (i, e) -> e.name to i }
    return list.sortedWith(
        compareByDescending<PickableEffect> { rank(it).first }
            .thenByDescending { rank(it).second }
            .thenBy { position[it.name] ?: 0 }
    )
}
