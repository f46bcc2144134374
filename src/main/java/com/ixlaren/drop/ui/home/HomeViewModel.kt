package com.ixlaren.drop.ui.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.LockPolicy
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.data.CreatorUnlock
import com.ixlaren.drop.market.ListingUpdateCheck
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import uniffi.drop_ffi.verifyCreatorSeal

class HomeViewModel : ViewModel() {
    val profiles = AppGraph.profileRepository

    /**
     * Holds a default Profile() until the repository emits.
     */
    val profile = profiles.profile.stateIn(viewModelScope, SharingStarted.Eagerly, Profile())
    val activeProfileId = profiles.activeProfileId.stateIn(viewModelScope, SharingStarted.Eagerly, "")
    val profilesMeta = profiles.profilesMeta.stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    // Creator attribution of the active bundle. The seal check is cached for the last bundle
    // object, so it only re-runs when the bundle itself changes.
    val creatorUnlock: StateFlow<CreatorUnlock?> = profiles.activeBundle
        .map { bundle ->
            if (bundle.meta.creatorSeal == null) {
                null
            } else {
                val last = CreatorSeals.last
                // Identity check, not equality: an equal but distinct bundle object misses the
                // cache and is verified again.
                if (last != null && last.first === bundle) {
                    last.second
                } else {
                    // The seal is checked against the bundle's text with assets emptied, so asset
                    // contents never affect the result; a null result means no unlock.
                    val unlock = verifyCreatorSeal(bundle.copy(assets = emptyMap()).toText())
                        ?.let { CreatorUnlock(it.creatorId, it.creator) }
                    // A failed check is cached as null too, so the same bundle object isn't
                    // re-verified.
                    CreatorSeals.last = bundle to unlock
                    unlock
                }
            }
        }
        .distinctUntilChanged()
        .flowOn(Dispatchers.Default)
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    val settings = AppGraph.settingsRepository.settings.stateIn(
        viewModelScope, SharingStarted.Eagerly, SettingsRepository.Settings(),
    )

    val signedIn = AppGraph.onlineStore.state
        .map { it.signedIn }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // The control step is done once signed in AND some friend allows triggering.
    // No friends / nobody allowed → the step stays undone.
    val controlDone = combine(signedIn, AppGraph.friendsRepository.friends) { on, friends ->
        on && friends.any { it.allowTrigger }
    }.stateIn(viewModelScope, SharingStarted.Eagerly, false)

    // A stored session's lock that is still pending while the service isn't running it.
    val pendingLock = combine(
        DropService.state.map { it.running to if (it.running) it.currentLevel else 0 }
            .distinctUntilChanged(),
        AppGraph.sessionStore.values,
        flow {
            // This ticker only runs while collected; WhileSubscribed(2_000) stops it two seconds
            // after the last subscriber leaves.
            while (true) {
                emit(System.currentTimeMillis())
                delay(1_000)
            }
        },
    ) { (running, _), session, now ->
        val lock = session?.lock
        when {
            running || lock == null -> null
            // An UntilTime lock whose time has passed counts as expired; the one-second ticker
            // re-evaluates this without any other change.
            lock is LockPolicy.UntilTime && lock.unixMs <= now -> null
            else -> lock
        }
    }.distinctUntilChanged()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(2_000), null)

    // Short text summary of the active profile against the effect library.
    val summary = combine(profiles.profile, AppGraph.effectLibrary.effects) { p, effects ->
        val marks = p.effectSets.values.flatten().count { (it as? com.ixlaren.drop.core.model.DoStep.ApplyEffect)?.effect in effects.map { f -> f.name } }
        "levels ${p.effectSets.size} · $marks effects"
    }.stateIn(viewModelScope, SharingStarted.Eagerly, "")

    // Profile ids whose market listing has an update available.
    val _updatable = MutableStateFlow<Set<String>>(emptySet())
    val updatable: StateFlow<Set<String>> = _updatable

    init {
        viewModelScope.launch {
            // On failure the set stays empty; on success it replaces any earlier value.
            ListingUpdateCheck.run().getOrNull()?.let {
                _updatable.value = it.map { u -> u.profileId }.toSet()
            }
        }
        // Refresh the friends list once signed in.
        viewModelScope.launch {
            // Suspends until the first signed-in value, so the refresh runs at most once per view
            // model.
            signedIn.first { it }
            AppGraph.friendsRepository.refresh()
        }
    }
}
