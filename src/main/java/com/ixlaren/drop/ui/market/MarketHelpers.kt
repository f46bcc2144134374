/*
 * Supports the market screens by ranking and labelling effects and listings, sizing a profile
 * bundle's referenced assets, and gating effect tests and publishes. rememberEffectTest runs
 * validateRingEffectForTest on live service and settings state before asking DropService to play
 * an effect. sharedFiles builds rows that uploadedFiles turns into labels.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.ui.effects.PickableEffect
import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.platform.LocalContext
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.market.EffectStats
import com.ixlaren.drop.market.isBareFileName
import com.ixlaren.drop.market.referencedAssets
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.ui.components.Tone
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * A null query is treated as empty, and only the first three effects in sortEffects' order are
 * kept.
 */
fun rankedEffects(catalogue: List<PickableEffect>, stats: EffectStats, query: String?): List<PickableEffect> = sortEffects(catalogue, stats, query.orEmpty()).take(3)

/**
 * The state holders let the returned lambda read the current power and risk setting without being
 * rebuilt. Any failed check or startService exception goes to say, falling back to "test failed"
 * when it has no message.
 */
@Composable fun rememberEffectTest(say: (String) -> Unit): (PickableEffect) -> Unit { val context = LocalContext.current; val s = DropService.state.collectAsState(); val settings by AppGraph.settingsRepository.settings.collectAsState(SettingsRepository.Settings())
    val running = rememberUpdatedState(s.value.running); val highRisk = rememberUpdatedState(settings.disableHighRiskEffects); return remember(highRisk, say, running, context) { { entry -> runCatching { validateRingEffectForTest(entry, highRisk.value, running.value); context.startService(Intent(context, DropService::class.java).setAction("com.ixlaren.drop.action.TEST_EFFECT").putExtra("effect", entry.name)) }.onFailure { say(it.message ?: "test failed") } } } }

/**
 * Disk sizes are looked up on the IO dispatcher, only for bare names the bundle does not carry.
 * Rows come out sorted by name. Non-bare names and names found neither inline nor on disk become
 * missing rows with size 0.
 */
internal suspend fun sharedFiles(bundle: ProfileBundle): List<SharedFile> {
    val known = referencedAssets(bundle).filterNot { it in bundle.assets || !isBareFileName(it) }.mapNotNull { name -> AppGraph.effectLibrary.assetPath(name)?.let { path -> withContext(Dispatchers.IO) { File(path).takeIf { it.isFile }?.length() } }?.let { name to it } }.toMap()
    // Carried assets are base64 text, so their decoded size is about 3/4 of the length.
    return referencedAssets(bundle).sorted().map { name -> val carried = bundle.assets[name]; val bytes = known[name]; when { !isBareFileName(name) -> SharedFile(name, 0, missing = true); carried != null -> SharedFile(name, carried.length * 3L / 4, inline = true); bytes != null -> SharedFile(name, bytes); else -> SharedFile(name, 0, missing = true) } }
}


fun syncTitle(model: MarketViewModel, id: String) = model.mine.value.listings.firstOrNull { it.id == id }?.title ?: "Creator Sync"
fun tierTone(tier: String) = when(tier) { "XS","S" -> Tone.Ok; "M" -> Tone.Acc; "L","XL" -> Tone.Warn; else -> Tone.Err }
/**
 * Missing rows are dropped.
 */
internal fun uploadedFiles(files: List<SharedFile>) = files.filterNot { it.missing }.map { "${it.name} · ${fmtBytes(it.size)}" }

/**
 * For example, "1.2" becomes "v1.2", while "V2" and "" are returned unchanged.
 */
fun ver(v: String) = if (v.isEmpty()) "" else if (v[0].lowercaseChar() == 'v') v else "v$v"

/**
 * This returns null for any non-Verified result. shouldContinue runs only after a Verified result,
 * and a false answer also gives null.
 */
suspend fun verifiedMarketPublish(publish: suspend () -> MarketVerificationResult, shouldContinue: suspend () -> Boolean): MarketVerificationResult.Verified? {
    val result = publish() as? MarketVerificationResult.Verified ?: return null
    return result.takeIf { shouldContinue() }
}

/**
 * Selected facets beyond the first 12 are put in front so they stay shown, and duplicates are
 * dropped. For example, selected [m] with facets a to m gives [m, a, …, l].
 */
internal fun visibleMarketFacets(selected: List<String>, facets: List<String>): List<String> {
    val visible = facets.take(12)
    return (selected.filterNot(visible::contains) + visible).distinct()
}

/** Why [entry] can't be tested now: a high-risk effect while those are off, or the power off. */
internal fun validateRingEffectForTest(entry: PickableEffect, highRiskOff: Boolean, running: Boolean) {
    // The risk setting is checked before the power, as the effect tile's Test does.
    check(!(entry.risky && highRiskOff)) { "high risk effects are disabled in Settings \u2192 Accessibility" }
    check(running) { "effects are off, turn the power on" }
}
