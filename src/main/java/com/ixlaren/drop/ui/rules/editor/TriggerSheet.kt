package com.ixlaren.drop.ui.rules.editor

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.vector.ImageVector

import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.MenuItem
import com.ixlaren.drop.ui.components.MenuRow
import com.ixlaren.drop.ui.components.MenuTone

/** The trigger menu, in display order. */
val TRIGGER_OPTIONS: List<TriggerOption> = listOf(
    TriggerOption("text",          "text",                 FrostIcons.text),
    TriggerOption("nsfw",          "NSFW visuals",         FrostIcons.eye),
    TriggerOption("colour",        "colour",               FrostIcons.colour),
    TriggerOption("speech",        "Speech (mic)",         FrostIcons.mic),
    TriggerOption("audio_out",     "Speech (system audio)", FrostIcons.volume),
    TriggerOption("blink",         "blink",                FrostIcons.face, "needs blink detection"),
    TriggerOption("heart_rate",    "heart rate",           FrostIcons.pulse),
    TriggerOption("timer",         "timer",                FrostIcons.clock),
    TriggerOption("schedule",      "schedule",             FrostIcons.clock),
    TriggerOption("level_entered", "on start",             FrostIcons.play),
    TriggerOption("puppyclicker", "PuppyClicker", FrostIcons.bolt, "needs V2 key"),
    TriggerOption("pose",          "pose",                 FrostIcons.face, desktopOnly = true),
)

/** The purchase-Supporter dialog. */
@Composable
fun SupporterSheet(onFindOutMore: () -> Unit, onDismiss: () -> Unit) {
    CenterSheet(
        title = "Supporter feature",
        body = "Purchase Sub Control on Itch.io or support ExampleDev to get access",
        confirmLabel = "Find out more",
        onConfirm = onFindOutMore,
        onDismiss = onDismiss,
        icon = FrostIcons.heart,
        dismissLabel = "Not now",
    )
}

@Composable
fun TriggerSheet(
    kind: String,
    arch: Arch,
    settings: Settings,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
    /** True once a PuppyClicker key is held; clears the PuppyClicker row's note. */
    hasKey: Boolean,
) {
    // Archetype narrowing: a Cover card keeps only the region kinds, plus the
    // current kind so it is never hidden.
    val visible = TRIGGER_OPTIONS.filter { opt ->
        arch != Arch.Cover ||
            opt.kind in REGION_KINDS ||
            opt.kind == kind
    }
    // Desktop-only kinds sort to the bottom.
    val primary = visible.filterNot { it.desktopOnly }
    // Both filters are stable, so each group keeps its list order and desktop-only rows always
    // come after the rest.
    val desktop = visible.filter { it.desktopOnly }
    FrostSheet(onDismiss = onDismiss, title = "Trigger") {
        primary.forEach { row ->
            MenuRow(toItem(row, kind, settings, hasKey, onPick), onDismiss)
        }
        desktop.forEach { row ->
            MenuRow(toItem(row, kind, settings, hasKey, onPick), onDismiss)
        }
    }
}

/** A trigger row as a menu item. A row's note is dropped once what it asks for is in place. */
fun toItem(
    option: TriggerOption,
    kind: String,
    settings: Settings,
    hasKey: Boolean,
    onPick: (String) -> Unit,
): MenuItem {
    val note = option.note
    // Notes are matched by exact text, so rewording a note in the option list means it is never
    // cleared here.
    val noteShown = when {
        // The blink note goes away once blink detection is enabled in settings.
        note == "needs blink detection" && settings.blinkEnabled -> null
        // A stored key counts only when it is not blank, so a whitespace-only key keeps the note.
        // hasKey clears it either way.
        note == "needs V2 key" && (settings.puppyclickerKey.isNotBlank() || hasKey) -> null
        else -> note
    }
    // Only the row for the current kind gets the On tone.
    return MenuItem(
        label = option.label,
        onClick = { onPick(option.kind) },
        icon = option.icon,
        tone = if (option.kind == kind) MenuTone.On else MenuTone.Default,
        sub = noteShown,
    )
}

/** A default trigger for a freshly picked kind. `previous` carries phrases over
 *  where it has them so toggling between phrase-bearing triggers keeps your words. */
fun defaultTriggerFor(kind: String, previous: Trigger, nsfwClasses: List<String>): Trigger {
    // Phrases carry over only from Text, Speech and AudioOut. Any other previous trigger starts
    // from a single fuzzy "sleep" phrase.
    val phrases = when (previous) {
        is Trigger.Text -> previous.phrases
        is Trigger.Speech -> previous.phrases.map(Phrase::fuzzy)
        is Trigger.AudioOut -> previous.phrases.map(Phrase::fuzzy)
        else -> listOf(Phrase.fuzzy("sleep"))
    }
    // Unknown kinds fall back to the same 60_000 timer as "timer". "manual" has no menu row but
    // still resolves here. Nsfw takes only the first class, or none when the list is empty.
    // Schedule starts empty with 20 * 60 = 1200.
    return when (kind) {
        "text"     -> Trigger.Text(phrases)
        "speech"   -> Trigger.Speech(phrases.map { it.pattern })
        "audio_out"-> Trigger.AudioOut(phrases.map { it.pattern })
        "nsfw"     -> Trigger.Nsfw(nsfwClasses.firstOrNull()?.let { listOf(it) } ?: emptyList(), 0.5f)
        "colour"   -> Trigger.Colour("#ff0000", 0.1f, 0.02f)
        "pose"     -> Trigger.Pose()
        "blink"    -> Trigger.Blink
        "heart_rate"-> Trigger.HeartRate(120, null)
        "schedule" -> Trigger.Schedule(emptyList(), 20 * 60, false)
        "timer"    -> Trigger.Timer(60_000)
        "manual"   -> Trigger.Manual
        "level_entered" -> Trigger.LevelEntered()
        "puppyclicker" -> Trigger.Puppyclicker
        else       -> Trigger.Timer(60_000)
    }
}

/** Icon for a trigger kind; falls back to the bolt. */
fun triggerIcon(kind: String): ImageVector =
    TRIGGER_OPTIONS.firstOrNull { it.kind == kind }?.icon ?: FrostIcons.bolt

/** Label for a trigger kind; falls back to the grammar's word, then the kind itself. */
fun triggerLabel(kind: String): String =
    TRIGGER_OPTIONS.firstOrNull { it.kind == kind }?.label ?: KIND_WORDS[kind] ?: kind
