package com.ixlaren.drop.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/** The app's tab bar: one entry per item, [selected] by key; [fourth] replaces the fourth icon. */
@Composable
fun BottomNav(items: List<NavItem>, selected: String, fourth: ImageVector?, onSelect: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(DropColors.Sf).navigationBarsPadding().padding(vertical = 6.dp),
        horizontalArrangement = Arrangement.SpaceEvenly,
    ) {
        items.forEachIndexed { i, item ->
            val on = item.key == selected
            Column(
                Modifier.clickable(role = Role.Tab) { onSelect(item.key) }.padding(horizontal = 10.dp, vertical = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                val icon = if (i == 3 && fourth != null) fourth else if (on) item.selectedIcon else item.icon
                Icon(icon, null, Modifier.size(22.dp), tint = if (on) DropColors.Acc else DropColors.Mut)
                Text(item.label, style = FrostType.navLabel, color = if (on) DropColors.Acc else DropColors.Mut)
            }
        }
    }
}
