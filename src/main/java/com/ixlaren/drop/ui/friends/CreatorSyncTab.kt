package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember

import com.ixlaren.drop.online.CreationsSort
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SectionLabel

/**
 * The creator's Creator Sync shares, ordered by the segments (recent, listeners, triggers); a
 * share's row hands its id and title to [onOpen], which opens its console.
 */
@Composable
fun CreatorSyncTab(model: FriendsViewModel, onOpen: (String?, String?) -> Unit) {
    val creations by model.console.creations.collectAsState()
    val onSort = remember(model) { CreatorSyncTabLambda(model) }
    SectionLabel("your creator sync shares")
    Seg(CreationsSort.entries.map { it.name }, creations.sort.ordinal, onSort, fill = true)
    FrostRows {
        creations.sorted.forEachIndexed { i, c ->
            FrostRow(
                c.listing.title,
                subtitle = "${c.listeners} listening · ${c.triggers} triggers",
                onClick = { onOpen(c.listing.id, c.listing.title) },
                first = i == 0,
            )
        }
    }
}
