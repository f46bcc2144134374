/*
 * Holds helpers for the app's coroutines. They detect a session that the system ended, swap the
 * engine's profile while keeping the current level where possible, save user effect files and sync
 * duration text fields. A last helper writes text to a content URI. applyProfileSwap reads and
 * then replaces the shared activeProfile reference and returns the engine actions for the caller
 * to run. The other helpers work only on the values passed to them.
 */
package com.ixlaren.drop.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ixlaren.drop.core.engine.EngineAction
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.ffi.FfiEngineBridge
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.service.SessionEnd
import com.ixlaren.drop.ui.components.DurationUnit
import com.ixlaren.drop.ui.components.parseUnitMs
import java.io.File
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.MutableStateFlow

internal fun syncRunningState(
    runningNow: Boolean,
    overlayIsSetup: Boolean,
    wasRunning: MutableState<Boolean>,
    sawFailOpen: MutableState<Boolean>,
) {
    // The flag is set only on a running-to-stopped edge, outside setup, when the service's last
    // end was System. For example, wasRunning=true, runningNow=false and lastEnd=System set it.
    // Nothing here ever clears it.
    if (wasRunning.value && !runningNow && !overlayIsSetup &&
        DropService.lastEnd.value == SessionEnd.System
    ) {
        sawFailOpen.value = true
    }
    // Storing the current value lets the next call detect the edge.
    wasRunning.value = runningNow
}

internal fun applyProfileSwap(
    swap: EngineRuntime.ProfileSwap,
    runtime: EngineRuntime,
    bridge: FfiEngineBridge,
    activeProfile: Ref.ObjectRef<Profile>,
): List<EngineAction> {
    val profile = runtime.live(swap.profile)
    runtime._nsfwMisses.value = profile.nsfwClearAfterMisses

    val oldProfile = activeProfile.element
    val sameProfile = swap.sameProfile
    // The level is read before setProfile, so a level change caused by the swap can be detected
    // afterwards.
    val previousLevel = bridge.engine.currentLevel().toInt()
    val now = runtime.now()
    val levels = profile.levels
    val engine = bridge.engine
    val actions: ArrayList<EngineAction> = ArrayList(
        bridge.withTextSources(
            engine.setProfile(DropJson.encodeToString(Profile.serializer(), profile), now.toULong()),
            false,
        )
    )

    // On a reload of the same profile, stay on the level with the same id
    val targetLevel: Int? = if (sameProfile) {
        // If the old index is out of range or the id is missing from the new profile, indexOfFirst
        // gives -1 and targetLevel becomes null.
        oldProfile.levels.getOrNull(previousLevel)?.id
            ?.let { id -> levels.indexOfFirst { it.id == id }.takeIf { it >= 0 } }
    } else {
        null
    }
    // SetLevel is sent only when the engine is not already on that index.
    if (targetLevel != null && targetLevel != engine.currentLevel().toInt()) {
        actions.addAll(bridge.onEvents(listOf(EngineEvent.SetLevel(targetLevel)), runtime.now()))
    }

    val currentLevel = engine.currentLevel().toInt()
    // A LevelChanged is added only if the engine did not report one. For example, a move from 1 to
    // 0 yields LevelChanged(0, id of levels[0]), or a blank id if that index is missing.
    if (currentLevel != previousLevel && actions.none { it is EngineAction.LevelChanged }) {
        actions.add(EngineAction.LevelChanged(currentLevel, levels.getOrNull(currentLevel)?.id ?: ""))
    }

    // The reference is updated last, so the next swap compares against this profile.
    activeProfile.element = profile
    return actions
}

private fun saveUserEffect(
    lib: EffectLibraryImpl,
    name: String,
    eff: DropEffectFile,
    userEffects: MutableStateFlow<List<EffectLibraryImpl.UserEffect>>,
): Boolean? {
    val dir = lib.effectsDir
    dir.mkdirs()
    // The JSON is written to "name.tmp" first and then moved onto the final name.
    val tmp = File(dir, "$name.tmp")
    tmp.writeText(DropJson.encodeToString(DropEffectFile.serializer(), eff))
    CreatorSeals.moveAtomically(tmp, File(dir, name))

    // Remove an older file that holds an effect with the same name
    val prev = userEffects.value.firstOrNull {
        // Excluding the file just written keeps it from being deleted. The result is null when no
        // older file exists, otherwise the result of delete.
        it.effect.name == eff.name && it.fileName != name
    }
    return prev?.let { File(dir, it.fileName).delete() }
}

private fun applyDuration(
    field: MutableState<String>,
    unit: MutableState<DurationUnit>,
    ms: Long?,
    fmt: (Long?) -> String,
) {
    val current = parseUnitMs(field.value, unit.value)
    // The text is rewritten only when it parses to a different value, so "90" in seconds is kept
    // when ms is 90000.
    if (current != ms) field.value = fmt(ms)
}

private fun setIfNotSet(
    field: MutableState<String>,
    touched: MutableState<Boolean>,
    shown: MutableState<String>,
    value: String,
) {
    // Once the user has touched the field, neither the shown value nor the field is overwritten.
    if (!touched.value) {
        shown.value = value
        field.value = value
    }
}

private fun writeTextToUri(ctx: Context, uri: Uri, text: String): Boolean =
    runCatching {
        (ctx.contentResolver.openOutputStream(uri) ?: throw IllegalStateException("no stream"))
            .use { it.write(text.toByteArray(Charsets.UTF_8)) }
    }.isSuccess
