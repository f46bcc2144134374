package com.ixlaren.drop.ui.home

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.activeProfileName
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.components.formatMinutesCompact
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

/**
 * Home: the active profile and its level, the power button, the session's lock and the manual
 * rules of the level, each fired by hand.
 */
@Composable
fun HomeScreen(actions: DropAppActions) {
    val model: HomeViewModel = viewModel()
    val context = LocalContext.current
    val profile by model.profile.collectAsState()
    val id by model.activeProfileId.collectAsState()
    val metas by model.profilesMeta.collectAsState()
    val engine by DropService.state.collectAsState()
    val pendingLock by model.pendingLock.collectAsState()
    val level = profile.levels.getOrNull(engine.currentLevel)
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Text(activeProfileName(id, metas), style = FrostType.display, color = DropColors.Tx)
        // A setup left unfinished shows its Resume row first.
        HomeNeeds(actions.settings.value.setupResumeAt >= 0, null, null, null, actions::resumeSetup, {}, {}, {})
        // The profiles page: switch, import, export and edit profiles.
        FrostRow("Profiles", value = "${metas.size}", first = true, onClick = { actions.open(Overlay.Profiles) })
        FrostRow("Level", value = level?.name ?: "—", onClick = actions::openLevels)
        FrostButton(
            if (engine.running) "Power off" else "Power on",
            { if (engine.running) actions.powerOff() else actions.askCapture() },
            variant = if (engine.running) ButtonVariant.Outline else ButtonVariant.Primary,
            icon = FrostIcons.power,
            fill = true,
        )
        val lockEnd = lockDeadline(engine.session)
        when {
            engine.session.enabled && engine.session.lock != null -> FrostRow(
                "Locked",
                icon = FrostIcons.lock,
                value = lockEnd?.let { formatMinutesCompact(it - System.currentTimeMillis()) + " left" },
            )
            engine.running -> FrostRow("Lock session", icon = FrostIcons.lock, onClick = actions::openLock)
            pendingLock != null -> FrostRow("Lock pending", icon = FrostIcons.lock)
        }
        val manual = level?.rules.orEmpty().filter { it.enabled && it.trigger is com.ixlaren.drop.core.model.Trigger.Manual }
        if (manual.isNotEmpty()) Text("Fire by hand", style = FrostType.sectionLabel, color = DropColors.Mut)
        fun send(action: String, rule: com.ixlaren.drop.core.model.Rule?) = context.startService(
            android.content.Intent(context, DropService::class.java).setAction(action).apply { rule?.let { putExtra("rule_id", it.id) } },
        )
        FireByHand(
            rules = manual,
            // A sequence tile names the effects its steps apply.
            effectSets = profile.effectSets.mapValues { (_, steps) -> steps.filterIsInstance<com.ixlaren.drop.core.model.DoStep.ApplyEffect>().map { it.effect } },
            showStopAll = engine.running,
            onFire = { rule -> if (engine.running) send(DropService.ACTION_FIRE_RULE, rule) else actions.message("Power on to fire rules") },
            onStopAll = { send(DropService.ACTION_STOP_ALL_EFFECTS, null) },
            onNewTrigger = { actions.openRuleEditor(null, null) },
        )
    }
}

/**
 * Gives the moment the session's lock ends. UntilAutoOff takes the session's own autoOffAt,
 * UntilExternal falls back to its fallback time, and no lock means no deadline.
 */
fun lockDeadline(session: Session): Long? = when (val lock = session.lock) {
    LockPolicy.UntilAutoOff -> session.autoOffAt
    is LockPolicy.UntilTime -> lock.unixMs
    is LockPolicy.UntilExternal -> lock.fallbackUnixMs
    null -> null
}
