/*
 * Chooses and draws the full-screen page for whichever overlay is currently open, and routes each
 * page's save, delete and close actions back into shared state. The caller builds a
 * DropAppOverlayContent with the current Overlay and calls it inside composition. Every page
 * closes itself by setting overlayState to null. Rule and effect edits are written through
 * RulesViewModel and EffectsViewModel before the overlay is cleared. Profiles, Account and Support
 * are wrapped in SubPage for a common bar, and Setup passes its result to DropApp through
 * setupState.
 */
package com.ixlaren.drop.ui

import android.content.Context
import android.net.Uri

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.FrostSubBar
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ui.components.PowerState
import com.ixlaren.drop.ui.effects.EffectEditorScreen
import com.ixlaren.drop.ui.effects.EffectsViewModel
import com.ixlaren.drop.ui.onboarding.OnboardingFlow
import com.ixlaren.drop.ui.onboarding.SetupExit
import com.ixlaren.drop.ui.profiles.ProfilesPage
import com.ixlaren.drop.ui.rules.RulesViewModel
import com.ixlaren.drop.ui.support.SupportScreen
import com.ixlaren.drop.ui.account.AccountScreen
import com.ixlaren.drop.ui.rules.RuleEditorScreen
import com.ixlaren.drop.ui.rules.SequenceEditorScreen

// Renders the screen for the currently open overlay.
internal class DropAppOverlayContent(
  private val overlay: Overlay,
  private val rulesModel: RulesViewModel,
  private val overlayState: MutableState<Overlay?>,
  private val filterSet: Set<String>,
  private val effectsModel: EffectsViewModel,
  private val powerState: PowerState,
  private val onBack: () -> Unit,
  private val onboardingStep: Int,
  private val setupState: MutableState<SetupExit?>,
  private val context: Context,
  private val profileState: State<Profile?>,
  private val effectsState: State<List<String>>,
  private val settingsState: MutableState<Settings>,
  private val actions: DropAppActions,
  private val effectFilesState: State<List<DropEffectFile>>,
  private val importPrompt: MutableState<Uri?>,
  private val setupExtra: MutableState<String?>,
) {
  @Composable
  operator fun invoke() {
    // A local copy lets each `is` branch smart-cast to the matching Overlay subtype.
    val overlay = overlay
    when (overlay) {
      is Overlay.RuleEdit -> {
        val p = profileState.value
        // A level is looked up only for a level-scoped edit; with no profile loaded or an unknown
        // id it stays null.
        val level = overlay.levelId?.let { levelId -> p?.levels?.firstOrNull { it.id == levelId } }
        // The rule is searched in manualEffects when there is no level, otherwise in that level's
        // rules; any miss leaves existing null, so the editor opens as a new rule.
        val existing = overlay.ruleId?.let { ruleId ->
          if (overlay.levelId == null) p?.manualEffects?.firstOrNull { it.id == ruleId }
          else level?.rules?.firstOrNull { it.id == ruleId }
        }
        // A null existing means no remove action is offered, and pickKind is true only for manual
        // effects, where levelId is null.
        RuleEditorScreen(
            ruleEdit = existing,
            levels = p?.levels.orEmpty(),
            effectNames = effectsState.value,
            setNames = p?.effectSets?.keys?.sorted().orEmpty(),
            settings = settingsState.value,
            onSave = {
              rulesModel.saveRule(overlay.levelId, it)
              overlayState.value = null
            },
            onRemove = if (existing == null) null
            else fun() {
              // Deletes by the id of the rule found above, in the same scope (level or manual) it
              // was loaded from.
              rulesModel.deleteRule(overlay.levelId, existing.id)
              overlayState.value = null
            },
            onClose = { overlayState.value = null },
            // A settings link in the editor closes it and opens the Settings tab.
            onOpenSettings = {
              overlayState.value = null
              actions.navigate(NavScreen.Settings)
            },
            hiddenDoVerbs = filterSet,
            pickKind = overlay.levelId == null,
            headerName = level?.name,
        )
      }
      is Overlay.SequenceEdit ->
        SequenceEditorScreen(
            sequenceName = overlay.name,
            onClose = { overlayState.value = null },
        )
      is Overlay.EffectEdit -> {
        // A null name or a name not among the loaded effect files both give a null file, and the
        // editor then starts from createType.
        val file =
            overlay.name?.let { name -> effectFilesState.value.firstOrNull { it.name == name } }
        EffectEditorScreen(
            file = file,
            createType = overlay.newType,
            onSave = {
              effectsModel.save(it)
              overlayState.value = null
            },
            onClose = { overlayState.value = null },
        )
      }
      // Profiles and Support are matched as plain values, while Account and Setup carry data and
      // are matched by type.
      Overlay.Profiles ->
        SubPage("Profiles", powerState, onBack, fun() { overlayState.value = null }) {
          // The import prompt of an opened file goes to the page, which clears it once handled.
          ProfilesPage(actions, DropAppLambda5(19, overlayState as MutableState<Any?>), importPrompt.value, DropAppLambda5(20, importPrompt as MutableState<Any?>))
        }
      is Overlay.Account ->
        SubPage("Account", powerState, onBack, fun() { overlayState.value = null }) {
          // The tab held by the Account overlay picks which part of the account screen opens
          // first.
          AccountScreen(actions, DropAppLambda5(18, overlayState as MutableState<Any?>), overlay.tab)
        }
      Overlay.Support ->
        SubPage("Support", powerState, onBack, fun() { overlayState.value = null }) {
          // Support gets only the overlay-backed callback, with no actions object.
          SupportScreen(DropAppLambda5(17, overlayState as MutableState<Any?>))
        }
      is Overlay.Setup ->
        OnboardingFlow(
            resumeKey = onboardingStep,
            startStep = overlay.startAt,
            onFinish = { result ->
              completeSetup(result, overlayState, setupState)
            },
        )
    }
  }
}

/** A finished setup closes its overlay and hands what it asked for (power on, a rule to fire) to DropApp. */
internal fun completeSetup(result: SetupExit, overlayState: MutableState<Overlay?>, setupState: MutableState<SetupExit?>) {
  // The overlay is cleared before the result is published, so DropApp reacts to setupState with no
  // onboarding still on screen.
  overlayState.value = null
  setupState.value = result
}

/** A page over the app: the sub bar with back and close, the [power] state, and the page under it. */
@Composable
internal fun SubPage(title: String, power: PowerState, onBack: () -> Unit, onClose: () -> Unit, content: @Composable () -> Unit) {
  Column(Modifier.fillMaxSize()) {
    // Any power state other than Off shows "ON" at the trailing edge of the bar; Off shows nothing
    // there.
    FrostSubBar(title, onBack, trailing = if (power == PowerState.Off) null else "ON", onClose = onClose)
    // Weight 1f gives the page all the height left under the bar.
    Box(Modifier.weight(1f)) { content() }
  }
}
