/*
 * Builds the rules screen: a tab strip, a banner row, then the content of the chosen sub-tab.
 * Profile, current level and settings come from RulesViewModel flows, so the screen recomposes
 * when any of them changes. The tab index is kept with rememberSaveable, so it survives
 * configuration changes. Until the profile arrives, a loading line replaces all tab content.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.components.FrostTabs
import com.ixlaren.drop.ui.components.TabSpec
import com.ixlaren.drop.ui.effects.EffectLibraryTab
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType

@Composable
fun RulesHome(actions: DropAppActions) {
    val model: RulesViewModel = viewModel()
    // Four sub-tabs: Rules, Manual, Sequences and the effect library.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    val profile by model.profile.collectAsState()
    val level by model.currentLevel.collectAsState()
    val settings by model.settings.collectAsState()
    // A local copy lets the compiler smart-cast after the null check below, which a delegated
    // property cannot.
    val pr = profile
    // The Rules count sums rules over every level; for example, levels holding 2 and 3 rules show
    // 5. Counts stay null while the profile is loading.
    val tabs = listOf(
        TabSpec("Rules", pr?.levels?.sumOf { it.rules.size }),
        TabSpec("Manual", pr?.manualEffects?.size),
        TabSpec("Sequences", pr?.effectSets?.size),
        TabSpec("Effects"),
    )
    Column(Modifier.fillMaxSize()) {
        FrostTabs(tabs, tab, { tab = it }, Modifier, false)
        Box(Modifier.padding(horizontal = 16.dp)) { RulesBanners(actions, settings.setupResumeAt, settings.autoUpdates) }
        // weight(1f) gives this box whatever height the tabs and banners leave.
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (pr == null) {
                Text("loading…", style = FrostType.body, color = DropColors.Mut, modifier = Modifier.padding(16.dp))
            } else when (tab) {
                0 -> RulesTab(model, actions, pr, level, settings)
                1 -> ManualTab(model, actions, pr, settings,
                    onOpen = { actions.openRuleEditor(null, it.id) })
                // Any index other than 0, 1 or 2 falls through to the effect library.
                2 -> SequencesTab(model, actions, pr,
                    onEditSequence = { actions.open(Overlay.SequenceEdit(it)) })
                else -> EffectLibraryTab(actions)
            }
        }
    }
}
