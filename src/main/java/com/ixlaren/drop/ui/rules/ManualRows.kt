package com.ixlaren.drop.ui.rules

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostMenu
import com.ixlaren.drop.ui.components.FrostMenuItem
import kotlinx.coroutines.delay

/** One [ManualRow] per manual effect of [profile]; a rule the engine runs now shows as selected. */
internal fun LazyListScope.manualRules(
    onOpen: (Rule) -> Unit,
    profile: Profile?,
    settings: SettingsRepository.Settings,
    context: Context,
    actions: DropAppActions,
    model: RulesViewModel,
    sessionOn: Boolean,
    onDelete: (Rule) -> Unit,
    fireLog: List<FireLog.Fired>,
    liveRules: Set<String>,
) {
    val rules = profile?.manualEffects.orEmpty()
    items(rules, key = { "manual-${it.id}" }) { rule ->
        val gate = canFire(sessionOn, rule)
        ManualRow(
            rule = rule,
            selected = rule.id in liveRules,
            settings = settings,
            wa = profile?.zones?.keys.orEmpty(),
            binds = emptyMap(),
            names = emptyMap(),
            gate = gate,
            onFire = { RuleFireAction(context, rule, actions)(gate) },
            onOpen = { onOpen(rule) },
            onToggle = { model.setRuleEnabled(null, rule.id, it) },
            onDelete = { onDelete(rule) },
        )
    }
}

/** The row's fire button and its menu; a press the [gate] refuses shows the gate's hint in [error]. */
@Composable
internal fun ManualActions(
    gate: FireGate,
    error: MutableState<String?>,
    onFire: () -> Unit,
    confirm: MutableState<Boolean>,
    onOpen: () -> Unit,
    rule: Rule,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    var open by remember { mutableStateOf(false) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        FrostIconButton(FrostIcons.fire, "Fire ${rule.name ?: rule.id}", {
            if (gate is FireGate.Denied) error.value = gate.hint else onFire()
        })
        Box {
            FrostIconButton(FrostIcons.more, "Effect actions", { open = true })
            FrostMenu(open, { open = false; confirm.value = false }) {
                FrostMenuItem("Edit") { open = false; onOpen() }
                FrostMenuItem(if (rule.enabled) "Turn off" else "Turn on") { open = false; onToggle(!rule.enabled) }
                FrostMenuItem("Delete") { open = false; onDelete() }
            }
        }
    }
}

/** What the manual effect does, read back without its trigger. */
@Composable
internal fun RuleBadges(
    rule: Rule,
    settings: SettingsRepository.Settings,
    wa: Set<String>,
    binds: Map<String, String>,
    names: Map<String, String>,
) {
    ReadbackClause(rule.readback(wa, settings, includeTrigger = false, names = EffectNames(names)))
}

/** Keeps a refused press's hint up for a few seconds, or clears it at once when the gate now allows. */
internal suspend fun fireFeedback(gate: FireGate, error: MutableState<String?>) {
    if (!gate.allowed) delay(4_000)
    error.value = null
}
