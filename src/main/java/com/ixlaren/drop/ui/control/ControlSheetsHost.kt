package com.ixlaren.drop.ui.control

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.lifecycle.viewmodel.compose.viewModel

import com.ixlaren.drop.online.control.PauseSpan
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostSheet

/** Shows the Control sheet [ControlSheets] has open, wherever the app is. */
@Composable
fun ControlSheetsHost(actions: DropAppActions) {
    val open by ControlSheets.open.collectAsState()
    when (open) {
        ControlSheets.Sheet.Pause -> {
            val model: ControlViewModel = viewModel()
            val pick = ControlMeTabLambda2(model, 6)
            FrostSheet({ ControlSheets._open.value = null }, title = "Pause control") {
                FrostRows { PauseSpan.entries.forEach { span -> FrostRow(span.label, onClick = { pick(span) }) } }
            }
        }
        null -> Unit
    }
}
