package com.ixlaren.drop.ui.onboarding

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.model.DoStep
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Lifetime
import com.ixlaren.drop.core.model.Phrase
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.core.model.Scope
import com.ixlaren.drop.core.model.Trigger
import com.ixlaren.drop.data.Presets
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The nudity classes the "Censor porn" preset pixelates. */
private val NUDE_CLASSES = listOf(
    "FEMALE_BREAST_EXPOSED", "FEMALE_GENITALIA_EXPOSED", "MALE_GENITALIA_EXPOSED", "BUTTOCKS_EXPOSED", "ANUS_EXPOSED",
)

/**
 * The setup's preset picks applied to the profile: each picked preset stands as a rule in the
 * first level under the preset's id (as [Presets.phrasesIn] reads it back), and the rule of a
 * preset not picked is taken out. [picks] holds the phrase lists by preset id; [sleepWord] is the
 * word the Hypno Sleep flash waits for. Null stays null.
 */
fun Profile?.withGoalPicks(working: Set<String>, picks: Map<String, List<String>>, sleepWord: String): Profile? {
    val p = this ?: return null
    val presetIds = Presets.all.map { it.id }.toSet()
    val first = p.levels.firstOrNull() ?: Level("surface", "Surface")
    val added = Presets.all.filter { it.id in working }.map { presetRule(it, picks[it.id].orEmpty(), sleepWord) }
    val level = first.copy(rules = first.rules.filter { it.id !in presetIds } + added)
    return p.copy(levels = listOf(level) + p.levels.drop(1))
}

/** The rule a preset stands for, as its read-back line says. */
private fun presetRule(preset: Presets.Preset, phrases: List<String>, sleepWord: String): Rule {
    val style = JsonObject(mapOf("phrases" to Presets.strings(phrases)))
    return when (preset.id) {
        "nsfw-pixelate" -> Rule(
            preset.id, preset.title, trigger = Trigger.Nsfw(NUDE_CLASSES, 0.4f),
            steps = listOf(DoStep.ApplyEffect("pixelate", Scope.Region)),
        )
        "ocr-redact" -> Presets.stockSleep.copy(
            id = preset.id, name = preset.title,
            trigger = Trigger.Text(listOf(Phrase.fuzzy(sleepWord.trim().ifEmpty { "sleep" }))),
        )
        "hypno-timer" -> Rule(
            preset.id, preset.title, trigger = Trigger.Timer(15 * 60_000L),
            steps = listOf(DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen)),
            lifetime = Lifetime.For(20_000),
        )
        "hypno-ambient" -> Rule(
            preset.id, preset.title, trigger = Trigger.LevelEntered(),
            steps = listOf(DoStep.ApplyEffect("hypno_spiral", Scope.WholeScreen, JsonObject(mapOf("opacity" to JsonPrimitive(0.05))))),
            lifetime = Lifetime.TurnedOff,
        )
        // Every 10 to 20 minutes: a 15-minute timer and a random wait of up to 5 minutes.
        "unlock-affirm" -> Rule(
            preset.id, preset.title, trigger = Trigger.Timer(15 * 60_000L),
            steps = listOf(DoStep.Wait(0, 5 * 60_000L), DoStep.ApplyEffect("type_to_unlock", Scope.WholeScreen, style)),
            lifetime = Lifetime.TurnedOff,
        )
        // "flash-affirm": every 15 to 45 minutes, a 0.2 s card.
        else -> Rule(
            preset.id, preset.title, trigger = Trigger.Timer(30 * 60_000L),
            steps = listOf(DoStep.Wait(0, 15 * 60_000L), DoStep.ApplyEffect("flash_card", Scope.WholeScreen, style, Lifetime.For(200))),
            lifetime = Lifetime.For(200),
        )
    }
}

/**
 * Moving from goal 21 to goal 22 saves the in-progress picks into the active profile;
 * the settled page is then remembered as the selected one.
 */
internal suspend fun checkPagerSelection(showGoals: List<Int>, pager: PagerState, selectedPage: MutableState<Int>, goalWorking: MutableState<List<String>>, goalPinned: MutableState<List<String>>, goalExtras: MutableState<List<String>>, sleepWord: MutableState<String>) {
    // An index outside showGoals gives null, so no save happens.
    val leaving = showGoals.getOrNull(selectedPage.value)
    val landing = showGoals.getOrNull(pager.settledPage)
    if (leaving == 21 && landing == 22) {
        val working = goalWorking.value.toSet()
        val picks = mapOf("unlock-affirm" to goalPinned.value, "flash-affirm" to goalExtras.value)
        SealedEdit.saveActive { profile -> profile.withGoalPicks(working, picks, sleepWord.value) }
    }
    // Updated even when no save ran, so the next settle compares against this page.
    selectedPage.value = pager.settledPage
}
