/*
 * Draws the effects library screen: installed effects in a tile grid, filtered by purpose and by
 * state, with a Set all sheet, a per-effect tile sheet and a knob customise sheet. Data flows in
 * from the view model and the AppGraph repositories, changes go back out as coroutine writes on
 * those repositories, and short reports go to actions.message. The remembered kept set is shared
 * by the filters, setEnabled, keep and applyAll, and every filter chip clears it. applyAll is the
 * shared bulk path that EffectAction and BulkControlAction call.
 */
@file:JvmName("EffectLibraryTabKt")
@file:JvmMultifileClass

package com.ixlaren.drop.ui.effects

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.minimumInteractiveComponentSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.EffectIds
import com.ixlaren.drop.core.model.FilterSpec
import com.ixlaren.drop.core.model.withEnabled
import com.ixlaren.drop.effects.ControllableFx
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.NavScreen
import com.ixlaren.drop.ui.components.ButtonSize
import com.ixlaren.drop.ui.components.Chip
import com.ixlaren.drop.ui.components.ChipFlow
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostSheet
import com.ixlaren.drop.ui.components.Note
import com.ixlaren.drop.ui.components.TileGrid
import com.ixlaren.drop.ui.components.touchSpill
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostRadius
import com.ixlaren.drop.ui.theme.FrostSans
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

@Composable
fun EffectLibraryTab(actions: DropAppActions) {
    val model: EffectsViewModel = viewModel()
    val catalog by rememberEffectCatalog()
    // Kept as a State rather than unwrapped, so helpers such as applyAll read overrides.value when
    // their coroutine runs and get the latest map.
    val overrides = AppGraph.profileRepository.effectOverrides.collectAsState(emptyMap())
    val settings by AppGraph.settingsRepository.settings.collectAsState(SettingsRepository.Settings())
    val controlSettings by AppGraph.accountManager.controlRepository.settings.collectAsState()
    val scope = rememberCoroutineScope()

    // Effect whose tile sheet is open
    var selectedName by remember { mutableStateOf<String?>(null) }
    // Effect whose customise sheet is open
    var customiseName by remember { mutableStateOf<String?>(null) }
    var sheetOpen by remember { mutableStateOf(false) }
    var purposeFilter by remember { mutableStateOf<EffectPurpose?>(null) }
    // stateFilter and kept are held as MutableState objects, not delegated, so helpers outside
    // this composable can read and change them.
    val stateFilter = remember { mutableStateOf<LibraryState?>(null) }
    // Effects changed while a state filter is on stay in view until a filter changes
    val kept = remember { mutableStateOf(emptySet<String>()) }

    // Restarts only if the model instance changes; model.run is handed actions::message.
    LaunchedEffect(model) { model.run(actions::message) }

    // GetContent yields null when the picker is cancelled, so nothing is imported then.
    val importer = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) {
        it?.let(model::importFile)
    }

    val excluded = ControllableFx.excluded(settings)
    // Only installed effects are listed, sorted by label; shown then applies the purpose filter
    // when one is set, and stateOk, which is also given kept.
    val effects = catalog.filter { it.installed }.sortedBy(PickableEffect::label)
    val shown = effects.filter {
        (purposeFilter == null || offersPurpose(it, purposeFilter!!)) &&
            stateOk(stateFilter, excluded, kept, it)
    }

    // Null control settings give false, and so does any one of the three levels being "full"; the
    // warning shows only when all three differ from "full".
    val noneFull = controlSettings?.let {
        listOf(it.friendsLevel, it.linkLevel, it.puppyclickerLevel).all { level -> level != "full" }
    } ?: false

    Column(
        Modifier
            .fillMaxWidth()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                // These counts cover every installed effect, not just the ones shown.
                Text(
                    "${effects.count { it.enabled }} of ${effects.size} on · " +
                        "${effects.count { controllable(excluded, it) }} controllable",
                    color = DropColors.Mut,
                    style = FrostSans.styles.body.copy(fontSize = 12.sp),
                )
                // The warning doubles as a link to the Friends screen.
                if (noneFull) {
                    Text(
                        "No one has Full control",
                        color = DropColors.Warn,
                        style = FrostSans.styles.body.copy(fontSize = 12.sp),
                        modifier = Modifier
                            .clickable(role = Role.Button) { actions.navigate(NavScreen.Friends) }
                            .padding(vertical = 4.dp),
                    )
                }
            }
            FrostButton(
                text = "Import",
                onClick = { importer.launch("*/*") },
                icon = FrostIcons.import_,
                size = ButtonSize.Small,
            )
        }

        ChipFlow {
            // Each chip's count combines its purpose with the state check, so the number matches
            // what selecting the chip shows; picking any chip also clears kept.
            Chip(
                text = "All ${effects.count { stateOk(stateFilter, excluded, kept, it) }}",
                selected = purposeFilter == null,
                onClick = { purposeFilter = null; kept.value = emptySet() },
            )
            EffectPurpose.entries.forEach { purpose ->
                Chip(
                    text = "${purpose.label} ${effects.count { offersPurpose(it, purpose) && stateOk(stateFilter, excluded, kept, it) }}",
                    selected = purposeFilter == purpose,
                    onClick = { purposeFilter = purpose; kept.value = emptySet() },
                    leading = { Icon(purpose.icon, contentDescription = null, modifier = Modifier.size(14.dp)) },
                )
            }
        }

        Row(
            Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            ChipFlow(Modifier.weight(1f)) {
                LibraryState.entries.forEach {
                    // State counts apply the current purpose filter but use inState, which unlike
                    // stateOk is not given kept.
                    val count = effects.count { l ->
                        (purposeFilter == null || offersPurpose(l, purposeFilter!!)) && inState(excluded, l, it)
                    }
                    Chip(
                        text = "${it.label} $count",
                        icon = if (it == LibraryState.Controllable) FrostIcons.gamepad else null,
                        selected = stateFilter.value == it,
                        onClick = { stateFilter.value = it; kept.value = emptySet() },
                    )
                }
            }
            FrostButton(
                text = "Set all",
                onClick = { sheetOpen = true },
                size = ButtonSize.Small,
            )
        }

        val skimpy = settings.disableHighRiskEffects
        // The first callback flips the effect's enabled state through setEnabled; the second opens
        // the tile sheet by setting selectedName.
        TileGrid(shown) { effect ->
            SelectTile(
                effect,
                { setEnabled(scope, overrides, stateFilter, kept, effect.name, !effect.enabled) },
                { selectedName = effect.name },
                highRiskOff = skimpy,
            ) {
                // The controller button appears only for types ControllableFx.capable accepts; its
                // on state is the name not being in excluded.
                if (ControllableFx.capable(effect.type)) {
                    ControllerButton(
                        effect.name,
                        effect.name !in excluded,
                        effect.enabled,
                        noneFull,
                    ) { on ->
                        keep(stateFilter, kept, listOf(effect.name))
                        // The write runs in the composition's scope; keep has already been given
                        // the name on the same click.
                        scope.launch { AppGraph.settingsRepository.setControllable(listOf(effect.name), on) }
                    }
                }
            }
        }

        // Tells an empty library apart from filters that hide everything.
        if (shown.isEmpty()) Note(if (effects.isEmpty()) "No effects installed" else "Nothing matches")

        // The whole row, not just the highlighted word, navigates to the Marketplace.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 16.dp)
                .clickable(role = Role.Button) { actions.navigate(NavScreen.Market) }
                .padding(vertical = 14.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.Top,
        ) {
            Text(
                "get more effects on the ",
                color = DropColors.Mut,
                style = FrostSans.styles.note,
            )
            Text(
                "Marketplace",
                color = DropColors.AccHi,
                style = FrostSans.styles.note,
            )
        }
    }

    // The name is looked up in the whole catalog; if it is no longer there, no sheet is drawn.
    selectedName?.let { name ->
        val effect = catalog.firstOrNull { it.name == name } ?: return@let
        EffectTileSheet(
            effect = effect,
            actions = actions,
            // A user's own file opens in the effect editor; the others get the knob sheet.
            onCustomise = { selectedName = null; if (effect.custom) actions.overlay.value = Overlay.EffectEdit(name, null) else customiseName = name },
            onEnabledChange = { setEnabled(scope, overrides, stateFilter, kept, name, it) },
            control = TileControl(
                name !in excluded,
                ControllableFx.capable(effect.type),
                EffectIds.toDesktop(name) == "flash",
            ) { on ->
                keep(stateFilter, kept, listOf(name))
                // As with the grid button, keep is called before the controllable write is
                // launched.
                scope.launch { AppGraph.settingsRepository.setControllable(listOf(name), on) }
            },
            onReset = { scope.launch { AppGraph.profileRepository.resetEffect(name) } },
            onDeleteEffect = { model.deleteRequest(name) },
            onDismiss = { selectedName = null },
        )
    }

    if (sheetOpen) {
        // closeSheet is both the dismiss handler and the before step of every bulk action, so
        // choosing any option closes the sheet before the change is applied.
        val closeSheet = { sheetOpen = false }
        FrostSheet(onDismiss = closeSheet) {
            // Bulk actions work on the effects currently shown
            FrostButton(text = "On", onClick = EffectAction(0, closeSheet, shown, actions, scope, stateFilter, kept, overrides))
            FrostButton(text = "Off", onClick = EffectAction(1, closeSheet, shown, actions, scope, stateFilter, kept, overrides))
            FrostButton(
                text = "Controllable",
                onClick = BulkControlAction(closeSheet, excluded, shown, actions, scope, stateFilter, kept, overrides, 0),
            )
            FrostButton(
                text = "Not controllable",
                onClick = BulkControlAction(closeSheet, excluded, shown, actions, scope, stateFilter, kept, overrides, 1),
            )
        }
    }

    // The sheet edits only the knobs: an override of {"enabled":false,"speed":2} gives it
    // {"speed":2}, and {"enabled":true} gives it null.
    customiseName?.let { name ->
        val existing = overrides.value[name] as? JsonObject
        // Everything but the on/off switch, or null when nothing is left
        val knobs = existing
            ?.filterKeys { it != "enabled" }
            ?.takeIf { it.isNotEmpty() }
            ?.let(::JsonObject)
        EffectCustomiseSheet(
            name,
            knobs,
            { edited: JsonObject? ->
                customiseName = null
                // The saved result keeps the previous on/off value, defaulting to true when the
                // override has no boolean enabled; withEnabled puts it back beside the edited
                // knobs.
                val enabled = existing?.get("enabled")?.jsonPrimitive?.booleanOrNull ?: true
                scope.launch { AppGraph.profileRepository.setEffectOverride(name, withEnabled(edited, enabled)) }
            },
            { customiseName = null },
        )
    }
}

/** Applies the change to every effect in [list] that [predicate] picks, then says how many. */
internal fun applyAll(
    list: List<PickableEffect>,
    actions: DropAppActions,
    scope: CoroutineScope,
    stateFilter: MutableState<LibraryState?>,
    kept: MutableState<Set<String>>,
    overrides: State<Map<String, JsonElement>>,
    label: String,
    predicate: (PickableEffect) -> Boolean,
    enabled: Boolean?,
    controllable: Boolean?,
) {
    // Effects the predicate rejects are left alone; when none remain, only a message is shown and
    // neither kept nor any setting changes.
    val targets = list.filter(predicate)
    if (targets.isEmpty()) {
        actions.message("nothing to change")
        return
    }
    // kept is updated at once, before the writes are launched.
    keep(stateFilter, kept, targets.map { it.name })
    // Writes run one after another in a single coroutine: every on/off override first, then one
    // controllable call covering all target names. A null enabled or controllable skips that part.
    scope.launch {
        if (enabled != null) {
            for (effect in targets) {
                // The current override is read inside the coroutine and its knobs are kept, so
                // only enabled changes; a missing or non-object override passes null to
                // withEnabled.
                val knobs = overrides.value[effect.name] as? JsonObject
                AppGraph.profileRepository.setEffectOverride(effect.name, withEnabled(knobs, enabled))
            }
        }
        if (controllable != null) {
            AppGraph.settingsRepository.setControllable(targets.map { it.name }, controllable)
        }
    }
    // Posted right after launching, before the writes finish; three targets with label "On" give
    // "3 set to On".
    actions.message("${targets.size} set to $label")
}
