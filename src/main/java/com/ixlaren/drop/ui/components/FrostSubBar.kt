@file:JvmName("FormatKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostSize
import com.ixlaren.drop.ui.theme.FrostType

/**
 * The bar of a sub page: back (with [crumb], the page it returns to) or close, the [title] with
 * an optional [subtitle], a [trailing] label, and the power button when [power] is given.
 */
@Composable
fun FrostSubBar(
    title: String,
    onBack: (() -> Unit)? = null,
    modifier: Modifier = Modifier,
    crumb: String? = null,
    power: PowerState? = null,
    onPowerClick: (() -> Unit)? = null,
    trailing: String? = null,
    onClose: (() -> Unit)? = null,
    subtitle: String? = null,
) {
    Row(
        modifier.fillMaxWidth().statusBarsPadding().heightIn(min = FrostSize.appBar).padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        if (onBack != null) {
            Row(
                Modifier.clickable(role = Role.Button, onClick = onBack).padding(6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Icon(FrostIcons.chevron, "Back", Modifier.size(14.dp).rotate(180f), tint = DropColors.Mut)
                if (crumb != null) Text(crumb, style = FrostType.button, color = DropColors.Mut, maxLines = 1)
            }
        }
        Column(Modifier.weight(1f)) {
            Text(title, style = FrostType.body, color = DropColors.Tx, maxLines = 1, overflow = TextOverflow.Ellipsis)
            if (subtitle != null) Text(subtitle, style = FrostType.note, color = DropColors.Mut, maxLines = 1)
        }
        if (trailing != null) Text(trailing, style = FrostType.kicker, color = DropColors.Mut, maxLines = 1)
        if (power != null && onPowerClick != null) PowerButton(power, onPowerClick)
        if (onClose != null) FrostIconButton(FrostIcons.x, "Close", onClose)
    }
}
