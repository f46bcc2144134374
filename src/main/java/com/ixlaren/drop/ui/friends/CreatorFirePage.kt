package com.ixlaren.drop.ui.friends

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.unit.dp

import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.FrostToggle
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.SectionLabel

/**
 * A creator's console for the open Creator Sync share: how many followers listen, and each
 * manual trigger with fire and stop; clear ends everything on their screens; who a fire reaches
 * (everyone or the members picked) and a message to them. Its messages
 * ("Sent to 3 users") go to the view model's messages.
 */
@Composable
fun CreatorFirePage(model: FriendsViewModel) {
    val page by model.console.page.collectAsState()
    LaunchedEffect(model) { model.console.messages.collect { model.message(it) } }
    val body = page.body
    if (body == null) {
        Note("loading the console")
        return
    }
    SectionLabel("creator sync · ${body.listeners} listening")
    // Who a fire reaches: everyone, or the members picked here.
    val select = remember(model) { CreatorFirePageSelectLambda(model) }
    // The roster: each member's switch picks them, Everyone / No one all at once; Clear all.
    val roster = remember(body, model) {
        CreatorFirePageRosterLambda(body, body.syncAll, CreatorFirePageConsoleLambda(model), CreatorFirePageSelectNoneLambda(model), CreatorFirePageClearLambda(model)) {
            body.members.forEachIndexed { i, member ->
                MemberRow(member, i == 0) { FrostToggle(member.selected, { on -> select(member.id, on) }) }
            }
        }
    }
    roster()
    FrostRows {
        for (trigger in body.manual) {
            FrostRow(
                trigger.name,
                trailing = {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        FrostButton("Stop", CreatorFirePageStopLambda(model, trigger), variant = ButtonVariant.Secondary, size = ButtonSize.Small)
                        FrostButton("fire", CreatorFirePageFireLambda(model, trigger), variant = ButtonVariant.Outline, icon = FrostIcons.fire, enabled = !page.firing)
                    }
                },
            )
        }
    }
    // A message shows as a banner on the listeners' screens.
    val text = remember { mutableStateOf("") }
    // Sends the trimmed text once (a tap while sending is ignored) and clears the field after.
    val send = remember(model, text) { FriendsTabLambda0(model, text, 1) }
    SectionLabel("message", action = "${text.value.length} / 240")
    FrostInput(text.value, { text.value = it.take(240) }, placeholder = "a line for everyone listening")
    FrostButton(
        "Send",
        { send() },
        fill = true,
        enabled = text.value.isNotBlank(),
    )
}
