package com.ixlaren.drop.ui.onboarding

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.capture.nsfw.NsfwModelSource
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.online.OnlineResult
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** The two ways through setup. */
enum class SetupPath { Control, Solo }

/**
 * Step 21's Continue: starts the model download when one is offered and the model comes from a
 * download, then goes to step 22.
 */
internal fun onboardingContinue(model: NsfwModel, scope: CoroutineScope, steps: ArrayList<Int>, pagerState: PagerState, flag: Boolean) {
                val withModel = flag
                // The block runs only when enabled and the model comes from a download; navigation
                // to step 22 follows without waiting for it.
                if (withModel && (model.source) is NsfwModelSource.Download)
                    scope.launch { AppGraph.nsfwModelStore.ensure() }

                onboardingFlowGo(steps, scope, pagerState, 22)
}

/** The model download tried again; the store shares one download among its callers. */
internal suspend fun retryDownloadTask() {
    AppGraph.nsfwModelStore.ensure()
}

/**
 * Saves the spiral preset, then reads the profile so the exit carries the drop rule from the saved
 * profile, and hands the exit on before marking onboarding done: that drops the flow and its scope.
 */
internal suspend fun finishWithSpiral(onExit: (SetupExit) -> Unit) {
    SealedEdit.saveActive { Presets.withSpiral(it) }
    val profile: Profile = AppGraph.profileRepository.current()
    onExit(SetupExit(true, Presets.dropRuleIn(profile)))
    AppGraph.settingsRepository.update(FinishWithSpiralFunction)
}

/**
 * The first-run load: the picks already in the active profile. The preselection is the set of
 * first-level rule ids that are also preset ids; an empty set, a missing phrase list or a blank
 * sleep word leaves its state as it was.
 */
internal suspend fun loadPicks(
    sel: MutableState<List<String>>,
    affirmPhrases: MutableState<List<String>>,
    otherPhrases: MutableState<List<String>>,
    sleepWord: MutableState<String>,
) {
    val profile: Profile = AppGraph.profileRepository.current()
    val levels = profile.levels
    val presetIds = Presets.all.map { it.id }.toSet()
    val level = levels.firstOrNull()
    val rules = level?.rules
    val chosen: Set<String> = if (level != null && rules != null) {
        rules.map { it.id }.filter { presetIds.contains(it) }.toSet()
    } else {
        emptySet()
    }
    if (!chosen.isEmpty()) {
        sel.value = chosen.toList()
    }
    val unlockPhrases = Presets.phrasesIn(profile, "unlock-affirm")
    // A null phrase list leaves the field unchanged. The same applies to the flash
    // phrases below.
    if (unlockPhrases != null) {
        affirmPhrases.value = unlockPhrases
    }
    val flashPhrases = Presets.phrasesIn(profile, "flash-affirm")
    if (flashPhrases != null) {
        otherPhrases.value = flashPhrases
    }
    // The pattern comes only from the "ocr-redact" rule of the first level, using its
    // first text phrase. A blank pattern is ignored.
    val redactRule = levels.firstOrNull()?.rules?.firstOrNull { it.id == "ocr-redact" }
    val pattern = ((redactRule?.trigger as? Trigger.Text)?.phrases?.firstOrNull())?.pattern
    val redactPattern = if (pattern != null && !pattern.isBlank()) pattern else null
    if (redactPattern != null) {
        sleepWord.value = redactPattern
    }
}

/**
 * "I already bought it": asks the server to refresh the entitlements (a plain read when that
 * fails) and says whether a purchase was found.
 */
internal suspend fun verifyPurchase(nothingFound: MutableState<Boolean>, checking: MutableState<Boolean>) {
    val entitlements = AppGraph.accountManager.entitlements
    if (entitlements.refresh() !is OnlineResult.Ok) entitlements.fetch()
    nothingFound.value = entitlements.state.value?.premium != true
    checking.value = false
}

/** Opens the itch buy page: the one the entitlements name, else the store page. */
internal fun openBuyPage(context: Context) {
    val url = AppGraph.accountManager.entitlements.state.value?.itch?.buyUrl
        ?.takeIf { it.isNotEmpty() } ?: "https://shop.example/sub-control-android"
    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
}

/**
 * Links the itch account: the server names the itch page to open; [linking] is set once it is
 * open, [message] holds the reason when the server refused.
 */
internal class OnboardingUnlockAction(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val context: Context,
    private val linking: MutableState<Boolean>,
    private val message: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        checking.value = true
        scope.launch {
            when (val result = AppGraph.accountManager.entitlements.itchStart()) {
                is OnlineResult.Ok -> {
                    runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(result.value.url))) }
                    linking.value = true
                }
                is OnlineResult.Err -> message.value = result.message
            }
            checking.value = false
        }
    }
}
