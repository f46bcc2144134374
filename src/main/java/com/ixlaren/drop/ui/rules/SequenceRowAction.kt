/*
 * Emits one lazy-list row per sequence name, taking that name's effect sets and manual-mirror flag
 * from the profile. Each row's callbacks capture the name. Edit and share go through actions, and
 * mirror toggles through the view model. Rename and delete only store the name in the two
 * passed-in states for whoever observes them.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.Overlay

// --- SequencesTabItemContent ---
// One row per sequence name; the first row is flagged as such.
fun LazyListScope.SequencesTabItemContent(
    vm: RulesViewModel,
    profile: Profile,
    actions: DropAppActions,
    items: List<String>,
    renameDelegate: MutableState<String?>,
    confirmDeleteDelegate: MutableState<String?>,
) {
    itemsIndexed(items) { index, sequenceName ->
        val isFirst = index == 0
        // A name with no entry in effectSets gets an empty list rather than null.
        val effectSets = profile.effectSets[sequenceName] ?: emptyList()
        val manualMirror = hasManualMirror(profile, sequenceName)
        SequenceRow(
            name = sequenceName,
            effectSets = effectSets,
            hasManualMirror = manualMirror,
            isFirst = isFirst,
            onEdit = { actions.overlay = Overlay.SequenceEdit(sequenceName) },
            onShare = { actions.openCreateShare("sequence", sequenceName) },
            onRename = { renameDelegate.value = sequenceName },
            onMirror = { vm.toggleManualMirror(sequenceName) },
            onDelete = { confirmDeleteDelegate.value = sequenceName },
        )
    }
}
