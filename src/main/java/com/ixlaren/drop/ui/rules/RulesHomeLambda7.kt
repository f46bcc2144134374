/*
 * Renders one lazy-list item for the rules screen, picked by the fixed classId: 0 shows a column
 * with two banners, 1 and any other value show an add row. Each row's click handler is a
 * HomeScreenLambda5 built with its own code.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.home.HomeScreenLambda5

/** List item content for the rules screen; [classId] selects which item is rendered. */
internal class RulesHomeLambda7(
    private val actions: DropAppActions,
    private val classId: Int
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        when (classId) {
            0 -> {
                Column(
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start
                ) {
                    // The banner's toast callback sends text through actions.message.
                    NsfwFitBanner(modifier = Modifier.padding(top = 14.dp), onToast = actions::message)
                    CreatorBanners()
                }
            }
            1 -> {
                // remember(actions) keeps one handler across recompositions, and builds a new one
                // only when actions changes.
                val onClick: @UnsafeVariance Function0<Unit> = remember(actions) { HomeScreenLambda5(actions, 3) }
                AddRow("Add manual trigger", onClick, null, false)
            }
            else -> {
                // Every classId other than 0 or 1 lands here, so any unknown value shows the
                // sequence row.
                val onClick: @UnsafeVariance Function0<Unit> = remember(actions) { HomeScreenLambda5(actions, 4) }
                AddRow("New sequence", onClick, null, false)
            }
        }
    }
}
