/*
 * Renders the tab of manual triggers with Jetpack Compose. ManualTab collects the session flag,
 * the fire log and the live rules as Compose state, and passes them to manualRules to build the
 * list, followed by a fixed add row. A row's delete request only sets pendingDelete; the rule is
 * removed only when the confirmation sheet is confirmed. ManualRow draws one rule and keeps a
 * per-rule error message, which appears under its badges whenever it is set.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.service.FireLog
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.components.CenterSheet
import com.ixlaren.drop.ui.components.RuleRow
import com.ixlaren.drop.ui.components.AddRow
import com.ixlaren.drop.ui.DropAppActions

/** One manual trigger row. */
@Composable
fun ManualRow(
    rule: Rule,
    selected: Boolean,
    settings: SettingsRepository.Settings,
    wa: Set<String>,
    binds: Map<String, String>,
    names: Map<String, String>,
    gate: FireGate,
    onFire: () -> Unit,
    onOpen: () -> Unit,
    onToggle: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    // Last fire error for this rule, shown under the row.
    val error = remember(rule.id) { mutableStateOf<String?>(null) }
    // Reading the value here keys the effect on the current message, so it restarts whenever the
    // message or the gate changes and calls fireFeedback only while a message is present.
    val feedback = error.value
    LaunchedEffect(feedback, gate) {
        if (feedback != null) {
            fireFeedback(gate, error)
        }
    }
    // Unlike error, this remember has no key, so its value is kept when the same row position
    // later shows a different rule id.
    val confirm = remember { mutableStateOf(false) }
    // The title falls back to the rule id when the name is null, and the row is dimmed when the
    // rule is disabled.
    RuleRow(
        selected = selected,
        dimmed = !rule.enabled,
        onClick = onOpen,
        title = {
            Text(rule.name ?: rule.id)
        },
        trailing = {
            ManualActions(
                gate = gate,
                error = error,
                onFire = onFire,
                confirm = confirm,
                onOpen = onOpen,
                rule = rule,
                onToggle = onToggle,
                onDelete = onDelete,
            )
        },
        sub = {
            Column {
                RuleBadges(rule, settings, wa, binds, names)
                val err = error.value
                // The error line is composed only while a message exists, so the sub area shrinks
                // back to the badges alone when it is null.
                if (err != null) {
                    Text(
                        err,
                        Modifier.padding(horizontal = 14.dp).fillMaxWidth()
                    )
                }
            }
        },
    )
}

@Composable
fun ManualTab(
    model: RulesViewModel,
    actions: DropAppActions,
    profile: Profile?,
    settings: SettingsRepository.Settings,
    modifier: Modifier = Modifier,
    onOpen: (Rule) -> Unit,
) {
    val context = LocalContext.current
    // Each collectAsState subscription recomposes the tab when its flow emits.
    val sessionOn by model.sessionOn.collectAsState()
    val fireLog by FireLog.entries.collectAsState()
    // Rule waiting for delete confirmation.
    var pendingDelete by remember { mutableStateOf<Rule?>(null) }
    val liveRules by DropService.liveRules.collectAsState()
    LazyColumn(
        modifier = modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 16.dp, top = 12.dp, end = 16.dp, bottom = 24.dp),
    ) {
        // Rows report deletions through onDelete, which only stores the rule so the sheet below
        // can ask for confirmation first.
        manualRules(
            onOpen = onOpen,
            profile = profile,
            settings = settings,
            context = context,
            actions = actions,
            model = model,
            sessionOn = sessionOn,
            onDelete = { pendingDelete = it },
            fireLog = fireLog,
            liveRules = liveRules,
        )
        // A new manual trigger opens the rule editor with no level.
        item("add-manual") {
            // remember(actions) keeps one click lambda across recompositions and makes a new one
            // only when actions changes.
            AddRow("Add manual trigger", remember(actions) { { actions.openRuleEditor(null, null) } })
        }
    }
    // Copying the delegated var into a local val lets the null check smart-cast it for the sheet.
    val pending = pendingDelete
    if (pending != null) {
        // Confirming deletes the rule by id with a null first argument and then clears
        // pendingDelete, which closes the sheet; dismissing only clears it.
        CenterSheet(
            title = "Delete manual trigger",
            body = "\u201c${pending.name ?: pending.id}\u201d goes for good.",
            confirmLabel = "Delete",
            onConfirm = { model.deleteRule(null, pending.id); pendingDelete = null },
            onDismiss = { pendingDelete = null },
            danger = true,
        )
    }
}
