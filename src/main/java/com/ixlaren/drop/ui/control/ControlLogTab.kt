package com.ixlaren.drop.ui.control

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.ClockStyle
import com.ixlaren.drop.ui.components.EmptyState
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.FrostRows
import com.ixlaren.drop.ui.components.SectionLabel
import java.time.Instant
import java.time.ZoneId

/**
 * The control log: who did what on this device (fires, effects, messages, toys, your own pauses
 * and blocks), newest first under day headings, from the notes the control repository keeps.
 */
@Composable
fun ControlLogTab(model: ControlViewModel) {
    val entries by model.log.collectAsState()
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        if (entries.isEmpty()) {
            EmptyState(FrostIcons.list, "Nothing has happened here yet.")
            return@Column
        }
        val now = System.currentTimeMillis()
        val zone = ZoneId.systemDefault()
        entries.asReversed().groupBy { ControlFormat.logDay(it.ts, now, zone) }.forEach { (day, dayEntries) ->
            SectionLabel(day)
            FrostRows {
                dayEntries.forEachIndexed { i, e ->
                    val who = if (ControlFormat.logMine(e)) "You" else e.name.ifEmpty { "Someone" }
                    FrostRow(
                        "$who · ${e.kind}",
                        subtitle = listOf(e.detail, "via ${ControlFormat.viaWord(e.via)}").filter { it.isNotEmpty() }.joinToString(" · "),
                        value = ControlFormat.hm(Instant.ofEpochMilli(e.ts).atZone(zone), ClockStyle.is24Hour),
                        first = i == 0,
                    )
                }
            }
        }
    }
}
