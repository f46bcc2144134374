/*
 * Draws one rule in the rules list: a row that shows the rule's title and its readback lines, plus
 * an overflow menu of actions on that rule. Both read the rule's enabled flag, so the row's toggle
 * label and the menu's toggle item always agree. Readback chips and the spoken sentence come from
 * the same readback tokens, so what is drawn and what a screen reader hears stay in step. Effect
 * chips take their tint from the effect icon tables.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.VarDecl
import com.ixlaren.drop.ui.components.RuleChip
import com.ixlaren.drop.ui.components.RuleChipTone
import com.ixlaren.drop.ui.components.RuleGrammar
import com.ixlaren.drop.ui.effects.EffectIconAssetsKt
import com.ixlaren.drop.ui.theme.FrostMono
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostMenu
import com.ixlaren.drop.ui.components.FrostMenuItem
import com.ixlaren.drop.ui.components.RuleRow

@Composable
internal fun RuleReadbackRow(
    rule: Rule,
    isFirst: Boolean,
    zoneNames: Set<String>,
    effectSets: Map<String, *>,
    variables: Map<String, VarDecl>,
    settings: Settings,
    names: EffectNames,
    modelMissing: Boolean,
    onEdit: () -> Unit,
    onLastTriggered: () -> Unit,
    content: @Composable () -> Unit,
) {
    // The runtime note is requested only when the model is missing, so the readback's content
    // depends on that flag as well as on the rule and its context.
    val readback = rule.readback(zoneNames, settings, names = names, showRuntimeNote = modelMissing, vars = variables)
    // A disabled rule is passed as true here, so the row's off state and the "Turn on" label below
    // come from the same flag.
    RuleRow(
        Modifier,
        // The kit row has no first-row flag; isFirst selects nothing.
        false,
        !rule.enabled,
        onEdit,
        onLastTriggered,
        if (rule.enabled) "Turn off" else "Turn on",
        { RuleTitle(rule) },
        { content() },
        sub = { ReadbackLines(readback) },
    )
}

@Composable
internal fun RuleRowMenu(
    rule: Rule,
    level: String?,
    levels: List<Level>,
    gate: FireGate?,
    onEdit: () -> Unit,
    onFire: (FireGate) -> Unit,
    onEnabled: (Boolean) -> Unit,
    onToSequence: () -> Unit,
    onMoveTo: (String) -> Unit,
    onDelete: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Both flags live only in this composition, so a menu left open or half-confirmed is not kept
    // once the row leaves the screen.
    var open by remember { mutableStateOf(false) }
    // Deleting asks once more before it goes through.
    var confirmDelete by remember { mutableStateOf(false) }
    // The lambda is remembered once and resets both flags, so any way of closing the menu also
    // cancels a pending delete confirmation.
    val dismiss: () -> Unit = remember {
        {
            open = false
            confirmDelete = false
        }
    }
    Box(modifier) {
        FrostIconButton(FrostIcons.more, "Rule actions", { open = true })
        FrostMenu(open, dismiss) {
            FrostMenuItem("Edit") {
                dismiss()
                onEdit()
            }
            // "Fire now" is offered only when no gate is given.
            if (gate == null) {
                FrostMenuItem("Fire now") {
                    dismiss()
                    onFire(canFire(true, rule))
                }
            }
            FrostMenuItem(if (rule.enabled) "Turn off" else "Turn on") {
                dismiss()
                onEnabled(!rule.enabled)
            }
            FrostMenuItem("Make a sequence") {
                dismiss()
                onToSequence()
            }
            // Lists every level whose id differs from the current level. With three levels and the
            // rule on "a", the menu shows moves to the other two.
            levels.filter { it.id != level }.forEach { target ->
                FrostMenuItem("Move to ${target.name}") {
                    dismiss()
                    onMoveTo(target.id)
                }
            }
            // Delete takes two taps. The first only flips confirmDelete and keeps the menu open,
            // and the second runs onDelete.
            if (confirmDelete) {
                FrostMenuItem("Delete for good") {
                    dismiss()
                    onDelete()
                }
            } else {
                // This item does not call dismiss, so the menu stays open and redraws with the
                // confirm item in its place.
                FrostMenuItem("Delete") { confirmDelete = true }
            }
        }
    }
}

/**
 * One rendered chip in the condition read. An effect chip drops the leading icon and
 * shows its effect content instead.
 */
@Composable
internal fun ReadChipView(chip: ReadChip, modifier: Modifier) {
    // A chip counts as an effect chip if it has either a name or a type. Only such chips get the
    // custom content below.
    val effect = chip.effectName != null || chip.effectType != null
    RuleChip(
        label = chip.label,
        modifier = modifier,
        icon = if (effect) null else chip.icon,
        tone = if (chip.accent) RuleChipTone.Accent else RuleChipTone.Plain,
        content = if (effect) {
            {
                // With no type, the tint falls back to the "image" type's colour, and a chip with
                // no icon falls back to the sparkle icon.
                val color = (chip.effectType ?: "image").effectColor()
                Icon(
                    chip.icon ?: FrostIcons.sparkle,
                    contentDescription = null,
                    modifier = Modifier.size(12.dp),
                    tint = color,
                )
                // A type-only chip shows just the tinted icon, with no text.
                if (chip.effectName != null) {
                    Text(
                        chip.effectName,
                        style = LocalTextStyle.current.merge(FrostMono.micro),
                        color = color,
                    )
                }
            }
        } else null,
    )
}

/**
 * The rule readback in the grammar layout. Its children's semantics are replaced by the
 * readback's spoken sentence.
 */
@Composable
fun ReadbackClause(readback: RuleReadback, modifier: Modifier = Modifier) {
    // Screen readers get only the spoken sentence, and the chips and words inside are hidden from
    // the semantics tree.
    RuleGrammar(modifier = modifier.clearAndSetSemantics { contentDescription = readback.spoken() }) {
        ReadbackContent(readback)
    }
}

/** The tint of effect type [this]: its icon's light colour, the "unknown" icon's for an unmapped type. */
internal fun String.effectColor(): Color {
    val id = EffectIds.toDesktop(this)
    // The type is first mapped through toDesktop. An alias then replaces that id if one exists,
    // and otherwise the id is used as is.
    @Suppress("UNCHECKED_CAST")
    val key = (EffectIconAssetsKt.effectIconAliases as Map<String, String>)[id] ?: id
    // getValue throws if the table has no "unknown" entry, so that entry must exist for unmapped
    // types.
    val icon = EffectIconAssetsKt.effectIconsById[key] ?: EffectIconAssetsKt.effectIconsById.getValue("unknown")
    // The light value is read as a packed colour.
    return Color(icon.light.toULong())
}

/** The rule's title line: its name, or its id when it has none. */
@Composable
internal fun RuleTitle(rule: Rule) {
    // A null name falls back to the id, so the title line is never empty.
    Text(rule.name ?: rule.id)
}

/** The readback as one sentence for screen readers: its words and chip labels in order, then the warning. */
internal fun RuleReadback.spoken(): String =
    (tokens.mapNotNull {
        // Words give their text and pills give their chip label, while every other token is
        // dropped. For example, Word "When", Pill "Kitchen" and warn "Paused" give "When Kitchen
        // Paused".
        when (it) {
            is ReadToken.Word -> it.text
            is ReadToken.Pill -> it.chip.label
            else -> null
        }
    } + listOfNotNull(warn)).joinToString(" ")
