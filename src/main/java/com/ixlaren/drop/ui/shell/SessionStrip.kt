package com.ixlaren.drop.ui.shell

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.online.control.ControlViewer
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.avatarInitials
import com.ixlaren.drop.ui.components.Avatar
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/**
 * The strip under the app bar while someone holds control of a running session: their avatars and
 * a tap through to the Control tab. Nothing shows otherwise.
 */
@Composable
fun SessionStrip(state: ServiceState, entries: List<*>, actions: DropAppActions) {
    val viewers = entries.filterIsInstance<ControlViewer>()
    if (!state.running || viewers.isEmpty()) return
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        viewers.take(4).forEach { viewer ->
            Avatar(avatarInitials(viewer.name.ifEmpty { viewer.viewerId }, null), seed = viewer.viewerId, size = 22.dp, avatarUrl = viewer.avatarUrl)
        }
        val who = if (viewers.size == 1) viewers[0].name.ifEmpty { "someone" } else "${viewers.size} people"
        Text("$who in control", style = FrostType.mono, color = DropColors.Mut)
    }
}
