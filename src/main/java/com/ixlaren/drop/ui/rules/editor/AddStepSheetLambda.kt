/*
 * Both verb columns receive the same full item list, selected-verb set and callbacks unchanged,
 * and differ only in the category list they are given. The empty-list note does not stop the two
 * columns from being composed.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.TwoUp

// Content of the add-step sheet: a scrollable column with two side-by-side verb columns.
internal class AddStepSheetLambda(
    private val items: ArrayList<VerbSpec>,
    private val selectedVerbs: Set<String>,
    private val onVerbPicked: (VerbSpec) -> Unit,
    private val onDismiss: () -> Unit
) {
    /**
     * As an operator, an instance can be called like a composable lambda inside a column scope,
     * though the passed scope is not used.
     */
    @Composable
    operator fun invoke(
        it: ColumnScope
    ) {
        // rememberScrollState keeps the scroll position across recompositions of this sheet.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState()),
            content = {
                if (items.isEmpty()) Note("nothing available")
                TwoUp {
                    // The first column is given the Visual and Logic categories; the second gets
                    // Sequence and Device.
                    VerbColumn(
                        items,
                        listOf(VerbCategory.Visual, VerbCategory.Logic),
                        selectedVerbs,
                        onVerbPicked,
                        onDismiss
                    )
                    VerbColumn(
                        items,
                        listOf(VerbCategory.Sequence, VerbCategory.Device),
                        selectedVerbs,
                        onVerbPicked,
                        onDismiss
                    )
                }
            }
        )
    }
}
