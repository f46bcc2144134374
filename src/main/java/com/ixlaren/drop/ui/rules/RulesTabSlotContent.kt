/*
 * Holds a composable lambda typed as Any and renders it according to classId. With 0 the lambda is
 * called directly, and with any other value it becomes the content of a styled Column. The caller
 * must pair each classId with a lambda of the matching receiver type, since the casts are
 * unchecked here.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.theme.DropColors

/**
 * Rules tab slot content, picked by [classId]: a rule row's content passed through as is;
 * the dropdown menu's items inside a raised column.
 */
class RulesTabSlotContent(
    private val content: Any,
    private val classId: Int,
) {

    /**
     * The scope argument is never read; invoke lets an instance be called like a composable
     * function.
     */
    @Composable
    operator fun invoke(scope: Any?) {
        when (classId) {
            // This cast needs a lambda with no receiver.
            0 -> {
                (content as @Composable () -> Unit)()
            }
            else -> {
                // Background comes before padding, so the 5 dp inset is also filled with
                // SurfaceRaised. widthIn keeps the column at least 190 dp wide while letting wider
                // items stretch it.
                Column(
                    modifier =
                        Modifier
                            .background(DropColors.SurfaceRaised, RectangleShape)
                            .widthIn(min = 190.dp)
                            .padding(5.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                    content = content as @Composable ColumnScope.() -> Unit,
                )
            }
        }
    }
}
