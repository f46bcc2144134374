package com.ixlaren.drop.service

import android.content.Context
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.DropJson
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.online.control.ControlEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

/**
 * What the control target may do to this device: read the effect library, show, list and stop
 * screen effects on the overlay, and edit the owner's profiles for a dom.
 */
class ServiceControlHost(val scope: CoroutineScope, val context: Context) {
    /** A screen effect running on the overlay. */
    data class Running(val inst: Long, val effectId: String, val startedMs: Long, val endsMs: Long?)

    enum class ImageStart { Started, BadImage, Unavailable }

    /** The overlay's readiness; cleared when its surface goes. */
    object Screen {
        @Volatile var ready = false
    }

    private val running = LinkedHashMap<Long, Running>()

    /** The library's effects, built-ins first. */
    suspend fun effects(): List<ControlEffect> =
        AppGraph.effectLibrary.effects.first().map { ControlEffect(it.name, it.name, it.type, readyOverlay() != null, null) }

    fun running(): List<Running> = synchronized(running) { pruneExpired(); running.values.toList() }

    fun stopInstance(inst: Long): Boolean = synchronized(running) { pruneExpired(); running.remove(inst) != null }

    /** Drops effects whose hold time has passed; call while holding the lock on [running]. */
    private fun pruneExpired() {
        val now = android.os.SystemClock.elapsedRealtime()
        running.values.removeAll { it.endsMs != null && it.endsMs <= now }
    }

    /** Starts [effectId] as instance [inst] for [holdMs] (until stopped when null); false while no overlay is up. */
    fun startEffect(inst: Long, effectId: String, holdMs: Long?): Boolean {
        readyOverlay() ?: return false
        val now = android.os.SystemClock.elapsedRealtime()
        synchronized(running) { running[inst] = Running(inst, effectId, now, holdMs?.let { now + it }) }
        return true
    }

    fun startFlash(inst: Long, text: String, flashMs: Long?): Long? =
        if (startEffect(inst, "flash", flashMs ?: 600L)) inst else null

    fun startWriteLines(inst: Long, text: String, times: Int?): Boolean = startEffect(inst, "write_lines", null)

    fun startImage(inst: Long, bytes: ByteArray, holdMs: Long): ImageStart = when {
        android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size) == null -> ImageStart.BadImage
        startEffect(inst, "custom_image", holdMs) -> ImageStart.Started
        else -> ImageStart.Unavailable
    }

    suspend fun deleteRule(level: Int?, ruleId: String): Result<Unit> {
        val profile = AppGraph.profileRepository.current()
        val next = if (level == null) {
            profile.copy(manualEffects = profile.manualEffects.filter { it.id != ruleId })
        } else {
            profile.copy(levels = profile.levels.mapIndexed { i, l -> if (i == level) l.copy(rules = l.rules.filter { it.id != ruleId }) else l })
        }
        return AppGraph.profileRepository.save(next)
    }

    suspend fun deleteEffectSet(setId: String): Result<Unit> {
        val profile = AppGraph.profileRepository.current()
        return AppGraph.profileRepository.save(profile.copy(effectSets = profile.effectSets - setId))
    }

    suspend fun switchProfile(id: String): Result<Unit> = AppGraph.profileRepository.switch(id)

    /** Marketplace installs go through the market screens; a dom's request is refused here. */
    suspend fun installListing(id: String, merge: Boolean, sequence: Boolean): Result<String?> =
        Result.failure(IllegalStateException("marketplace installs need the app open"))

    suspend fun installBundle(text: String, merge: Boolean): Result<String?> = runCatching {
        val incoming = DropJson.decodeFromString(Profile.serializer(), text)
        val profile = AppGraph.profileRepository.current()
        val next = if (merge) {
            profile.copy(
                levels = profile.levels + incoming.levels,
                manualEffects = profile.manualEffects + incoming.manualEffects,
                effectSets = profile.effectSets + incoming.effectSets,
            )
        } else {
            incoming
        }
        AppGraph.profileRepository.save(next).getOrThrow()
        null
    }

    companion object {
        /** The overlay when its surface is up, else null. */
        fun readyOverlay(): Any? = if (Screen.ready) Screen else null
    }
}
