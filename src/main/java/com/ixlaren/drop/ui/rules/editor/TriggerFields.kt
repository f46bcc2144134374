/*
 * Renders the editing controls for one rule trigger, picking a layout by trigger kind. Every edit
 * is reported through onChange as a new Trigger; the one passed in is never changed. TriggerFields
 * dispatches on the kind. Phrase-based kinds go to PhraseChips, schedules go to ScheduleFields,
 * and the rest get inline rows or a fixed note. The composables keep only transient UI state,
 * namely the add-phrase input and the repeat-days flag. The caller must feed each emitted trigger
 * back in for an edit to appear.
 */
package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.HexColor
import com.ixlaren.drop.core.model.LevelEntry
import com.ixlaren.drop.core.model.MatchModeKind
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.ColourEditor
import com.ixlaren.drop.ui.components.DurationField
import com.ixlaren.drop.ui.components.FieldFlow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostInput
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.NumberField
import com.ixlaren.drop.ui.components.Seg
import com.ixlaren.drop.ui.components.SliderRow
import com.ixlaren.drop.ui.components.StackRow

/**
 * Index 0 is Monday and 6 is Sunday, and ScheduleFields stores these indexes in Schedule.days.
 */
private val SCHED_DAYS = listOf("Mon", "Tue", "Wed", "Thu", "Fri", "Sat", "Sun")

@Composable
fun TriggerFields(trigger: Trigger, nsfwClasses: List<String>, onChange: (Trigger) -> Unit) {
    // Speech and AudioOut depend on phrasesOrNull() returning a list, and the !! throws if it does
    // not. Text is rebuilt from its phrases alone, while the others keep their remaining fields
    // through withPhrases.
    when (trigger) {
        is Trigger.Text -> PhraseChips(trigger.phrases) { onChange(Trigger.Text(it)) }
        is Trigger.Speech -> PhraseChips(trigger.phrasesOrNull()!!) { onChange(trigger.withPhrases(it)) }
        is Trigger.AudioOut -> PhraseChips(trigger.phrasesOrNull()!!) { onChange(trigger.withPhrases(it)) }

        is Trigger.Nsfw -> {
            // Classes on the trigger but missing from nsfwClasses still get chips so they can be
            // deselected. For example, classes ["a","z"] with nsfwClasses ["a","b"] gives extra
            // ["z"] and chips a, b, z. "*" is excluded because it has its own chip.
            val extra = trigger.classes.filter { it != "*" && it !in nsfwClasses }
            val all = trigger.classes.contains("*")
            StackRow("Classes", note = "any match fires") {
                ChipFlow {
                    // Turning "everything" on replaces the whole list with ["*"]. Turning it off
                    // removes only "*" and keeps any other classes.
                    Chip("everything", selected = all, onClick = {
                        onChange(trigger.copy(classes = if (all) trigger.classes - "*" else listOf("*")))
                    })
                    (nsfwClasses + extra).forEach { cls ->
                        val on = trigger.classes.contains(cls)
                        // Tapping a class while "*" is set replaces the list with that class, so
                        // ["*"] becomes ["a"]. Deselecting the last class leaves an empty list.
                        Chip(cls, selected = on, onClick = {
                            onChange(trigger.copy(
                                classes = if (on) trigger.classes - cls
                                          else if (all) listOf(cls) else trigger.classes + cls))
                        })
                    }
                }
            }
        }

        is Trigger.Colour -> {
            // The trigger stores the raw value held by HexColor, so the value is wrapped for the
            // editor and unwrapped on change.
            ColourEditor("Colour", HexColor(trigger.colour)) { onChange(trigger.copy(colour = it.value)) }
            // Tolerance is limited to 0 to 0.6 and shown with two decimals, so 0.25 reads "0.25".
            SliderRow("Tolerance", trigger.tolerance, 0f..0.6f,
                { onChange(trigger.copy(tolerance = it)) },
                hint = "how far a pixel may be from that colour and still count",
                format = { "%.2f".format(it) })
        }

        is Trigger.Timer -> DurationField(trigger.everyMs, { onChange(Trigger.Timer(it)) })

        is Trigger.Schedule -> ScheduleFields(trigger, onChange)

        is Trigger.HeartRate -> {
            // Input is trimmed and parsed, so " 120 " gives 120, while blank or non-numeric text
            // gives null and clears that bound. Each field rebuilds HeartRate and keeps the other
            // bound as it was.
            FrostRow("Above", subtitle = "beats per minute, blank to ignore", trailing = {
                NumberField(trigger.above?.toString() ?: "",
                    { onChange(Trigger.HeartRate(it.trim().toIntOrNull(), trigger.below)) },
                    width = 72.dp)
            })
            FrostRow("Below", trailing = {
                NumberField(trigger.below?.toString() ?: "",
                    { onChange(Trigger.HeartRate(trigger.above, it.trim().toIntOrNull())) },
                    width = 72.dp)
            })
        }

        is Trigger.LevelEntered -> {
            // The same list maps both ways. selected comes from indexOf, and onSelect indexes back
            // into it, so the labels below must stay in this order.
            val options = listOf(LevelEntry.Always, LevelEntry.Upgrade, LevelEntry.Downgrade)
            FrostRow("Fires", trailing = {
                Seg(options = options.map {
                        when (it) {
                            LevelEntry.Always -> "always"
                            LevelEntry.Upgrade -> "upgrade"
                            LevelEntry.Downgrade -> "downgrade"
                        }
                    },
                    selected = options.indexOf(trigger.on),
                    onSelect = { onChange(trigger.copy(on = options[it])) })
            })
        }

        is Trigger.Pose -> Note("Pose detection requires desktop; your pose and hold settings are preserved.")

        // These kinds are matched as single objects, have nothing to edit, and show only a
        // description.
        Trigger.Blink -> Note("Fires on every blink the camera sees.")
        Trigger.Manual -> Note("Fires when you press it on the Manual tab.")
        Trigger.Puppyclicker -> Note("fires on every PuppyClicker click you receive. needs your V2 API key in Settings → Integrations → PuppyClicker.")
    }
}

/**
 * Lists phrases as removable chips and offers an inline box that appends a new phrase.
 */
@Composable private fun PhraseChips(list: List<Phrase>, onChange: (List<Phrase>) -> Unit) {
    var adding by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    // new phrases take their settings from the first one
    val current = list.firstOrNull()
    // When every phrase uses WordLength, the chips are replaced by a note and the function returns
    // early. The isNotEmpty check is needed because all() is true on an empty list.
    if (list.isNotEmpty() && list.all { it.mode == MatchModeKind.WordLength }) {
        Note("Long words is set in Advanced."); return
    }
    StackRow("Phrases", note = "Any match will fire the rule, * is a wildcard") {
        ChipFlow {
            list.forEach { p ->
                val sub = p.mode
                // Only Exact, Fuzzy, and whole-word Contains phrases get a mode label, and any
                // other mode shows none.
                val extra = when {
                    sub == MatchModeKind.Exact -> "exact"
                    sub == MatchModeKind.Contains -> if (p.wholeWord) "whole word" else null
                    sub == MatchModeKind.Fuzzy -> "fuzzy"
                    else -> null
                }
                val aside = buildList {
                    // "aa" marks a phrase that ignores case.
                    if (!p.caseSensitive) add("aa")
                }
                // A case-insensitive whole-word Contains phrase "hi" reads "hi · whole word · aa".
                // Removal uses list - p, which drops only the first equal phrase when there are
                // duplicates.
                Chip(listOfNotNull(p.pattern, extra, aside.joinToString().ifEmpty { null }).joinToString(" · "), icon = FrostIcons.x,
                    onClick = { onChange(list - p) })
            }
            Chip("+ add", onClick = { adding = true })
        }
        if (adding) FieldFlow {
            FrostInput(text, { text = it }, modifier = Modifier.width(200.dp),
                placeholder = "type a word or phrase")
            FrostButton("Add", onClick = {
                if (text.isNotBlank()) {
                    // With no phrases yet, the seed is a Contains phrase. Otherwise the first
                    // phrase is copied, so its mode and flags carry over. A first phrase in Fuzzy
                    // mode makes " cat " arrive as Fuzzy "cat".
                    val seed = current ?: Phrase(text.trim(), MatchModeKind.Contains, null)
                    onChange(list + seed.copy(pattern = text.trim()))
                    text = ""
                }
                adding = false
            }, variant = ButtonVariant.Secondary)
        }
    }
}

@Composable private fun ScheduleFields(trigger: Trigger.Schedule, onChange: (Trigger) -> Unit) {
    // starts on when some, but not all seven, days are set
    var repeating by remember { mutableStateOf(trigger.days.isNotEmpty() && trigger.days.size < 7) }
    // Empty days always reads as once. Non-empty days reads as "days" when the local flag is set
    // and as daily otherwise.
    val repeatMode = if (trigger.days.isEmpty()) 0 else if (repeating) 2 else 1

    FrostRow("Repeats", trailing = {
        Seg(options = listOf("once", "daily", "days"), selected = repeatMode,
            onSelect = {
                when (it) {
                    // Once clears the days and daily sets all seven indexes.
                    0 -> { repeating = false; onChange(trigger.copy(days = emptyList())) }
                    1 -> { repeating = false; onChange(trigger.copy(days = listOf(0, 1, 2, 3, 4, 5, 6))) }
                    // "days" only sets the local flag and leaves the stored days as they are.
                    2 -> repeating = true
                }
            })
    })
    // Day chips show whenever any day is set, including in daily mode.
    if (trigger.days.isNotEmpty()) StackRow("On") {
        ChipFlow {
            SCHED_DAYS.forEachIndexed { i, label ->
                val on = i in trigger.days
                // Added days are kept sorted, so [0,2] plus Tue gives [0,1,2]. Removing the last
                // day empties the list, which then reads as once.
                Chip(label, selected = on, onClick = {
                    onChange(trigger.copy(days = if (on) trigger.days - i else (trigger.days + i).sorted()))
                })
            }
        }
    }
    StackRow("At") {
        FieldFlow {
            // atMin counts minutes since midnight. A typed hour is clamped to 0 to 23 and the
            // minutes are kept, so 545 (09:05) with "25" becomes 23*60+5 = 1385. Non-numeric input
            // is ignored.
            NumberField("%02d".format((trigger.atMin / 60) % 24),
                { it.trim().toIntOrNull()?.let { h -> onChange(trigger.copy(atMin = h.coerceIn(0, 23) * 60 + trigger.atMin % 60)) } },
                width = 56.dp, suffix = ":")
            // A typed minute is clamped to 0 to 59 and the hour is kept, so 545 with "70" becomes
            // 540+59 = 599.
            NumberField("%02d".format(trigger.atMin % 60),
                { it.trim().toIntOrNull()?.let { m -> onChange(trigger.copy(atMin = (trigger.atMin / 60) * 60 + m.coerceIn(0, 59))) } },
                width = 56.dp)
            // Index 1 sets utc to true, and any other index sets it to false.
            Seg(options = listOf("local time", "UTC"), selected = if (trigger.utc) 1 else 0,
                onSelect = { onChange(trigger.copy(utc = it == 1)) })
        }
        Note("fires while the app is running at that time. a time that passes while it's closed is skipped, not caught up.")
    }
}
