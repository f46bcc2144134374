package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel

// Toggle bound to a single rule
internal fun ruleToggleContent(
    checked: Boolean, onToggle: (Rule) -> Unit, rule: Rule,
): @Composable () -> Unit = {
    com.ixlaren.drop.ui.components.FrostToggle(
        checked = checked,
        onCheckedChange = { onToggle(rule) },
    )
}

// Input that keeps a saveable copy of the setting and forwards edits to the view model
internal fun integrationInputContent(
    settings: SettingsRepository.Settings, model: IntegrationsViewModel, enabled: Boolean,
): @Composable () -> Unit = {
    val state = rememberSaveable { mutableStateOf(settings.integrationFilter) }
    com.ixlaren.drop.ui.components.FrostInput(
        value = state.value,
        onValueChange = {
            state.value = it
            model.setIntegrationFilter(it)
        },
        modifier = androidx.compose.ui.Modifier.width(140.dp),
        placeholder = "any",
        enabled = enabled,
    )
}
