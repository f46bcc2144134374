package com.ixlaren.drop.ui.friends

import androidx.compose.runtime.Composable
import com.ixlaren.drop.online.ConsoleMember
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.ValueTone

/** One member of a creator's console: online or not, locked, powered; [trailing] draws its control. */
@Composable
fun MemberRow(member: ConsoleMember, first: Boolean, trailing: @Composable () -> Unit) {
    val state = listOfNotNull(
        if (member.online) "online" else "offline",
        "locked".takeIf { member.locked },
        when (member.powered) { true -> "on"; false -> "off"; null -> null },
    ).joinToString(" · ")
    FrostRow(
        member.name.ifEmpty { member.id },
        subtitle = state,
        active = member.selected,
        tone = if (member.online) ValueTone.Acc else ValueTone.Mut,
        trailing = trailing,
        first = first,
    )
}
