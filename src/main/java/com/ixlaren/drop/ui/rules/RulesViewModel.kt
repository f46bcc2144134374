package com.ixlaren.drop.ui.rules

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Escalation
import com.ixlaren.drop.core.model.Level
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.market.isMirrorFor
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.onboarding.nsfwModelMissing
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import java.util.UUID

/** Editing the active profile document by load-mutate-save. The level cursor is read from the session, not kept here. */
class RulesViewModel : ViewModel() {
    internal val repo = AppGraph.profileRepository

    /**
     * Widened to Profile? so the flow can start from null before the first profile arrives.
     */
    val profile = repo.profile.map<Profile, Profile?> { it }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /** Session state, read-only here. */
    val sessionOn = DropService.state.map { it.running }.stateIn(viewModelScope, SharingStarted.Eagerly, DropService.state.value.running)
    val currentLevel = DropService.state.map { it.currentLevel }.stateIn(viewModelScope, SharingStarted.Eagerly, 0)


    /** Engine settings, read-only here. */
    val settings = AppGraph.settingsRepository.settings.stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.Settings())
    /** Whether the rating model's file is missing, tracked from the model store's state. */
    val nsfwModelMissing = AppGraph.nsfwModelStore.state
        .map { nsfwModelMissing(AppGraph.nsfwModelStore.model, it) }
        .stateIn(viewModelScope, SharingStarted.Eagerly,
            nsfwModelMissing(AppGraph.nsfwModelStore.model, AppGraph.nsfwModelStore.state.value))
    val effectNames = AppGraph.effectLibrary.effects
        .map { effects -> effects.map { it.name } }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())


    internal var pendingLift: LiftDraft? = null

    internal fun mutate(onSaved: (Boolean) -> Unit = {}, transform: (Profile) -> Profile?) {
        viewModelScope.launch { onSaved(SealedEdit.saveActive { p -> p?.let(transform) }) }
    }

    /** Edit that also yields a value, handed to [onSaved] once the save went through. */
    private fun <R> mutateFor(transform: (Profile) -> Pair<Profile, R>?, onSaved: (R) -> Unit) {
        viewModelScope.launch {
            var result: Pair<Profile, R>? = null
            // The transform stores its pair so the value can be handed out only after saveActive
            // reports success. A null transform result means no save and no callback.
            if (SealedEdit.saveActive { p -> p?.let(transform).also { result = it }?.first }) {
                result?.let { onSaved(it.second) }
            }
        }
    }

    /** Profile edit that applies [edit] to the level with [levelId] only. */
    private fun levelEdit(levelId: String, edit: (Level) -> Level): (Profile) -> Profile = { p ->
        p.copy(levels = p.levels.map { if (it.id == levelId) edit(it) else it })
    }

    private fun withoutLevel(profile: Profile, levelId: String): Profile =
        profile.copy(levels = profile.levels.filter { it.id != levelId })

    fun addLevel(name: String, escalation: Escalation?, timeout: Long?) {
        mutate { p ->
            p.copy(levels = p.levels + Level("level-${UUID.randomUUID()}", name = name, decayAfterMs = timeout, escalation = escalation))
        }
    }

    fun updateLevel(levelId: String, name: String, escalation: Escalation?, timeout: Long?) {
        mutate(transform = levelEdit(levelId) { it.copy(name = name, escalation = escalation, decayAfterMs = timeout) })
    }

    /**
     * Removes a level, never the last one. While the session runs on it (above the first level) it is
     * refused when locked; otherwise the session is stepped down first and given a moment to follow.
     */
    fun deleteLevel(levelId: String, moveDown: () -> Unit, onRefused: (String) -> Unit) {
        viewModelScope.launch {
            val bundle = repo.activeBundle.first()
            val profile = bundle.profile
            val index = profile.levels.indexOfFirst { it.id == levelId }
            // An unknown id, or a profile with only one level, makes this a no-op with no
            // callback.
            if (profile.levels.size <= 1 || index < 0) return@launch
            val state = DropService.state.value
            val locked = AppGraph.sessionBridge.isLocked(state.session, System.currentTimeMillis())
            // The first level never counts as current here, since there is nothing below it to
            // step down to.
            val isCurrent = state.running && index == state.currentLevel && index > 0
            if (isCurrent && locked) {
                onRefused("Locked \u00b7 the level can't be changed")
                return@launch
            }
            // The pruned bundle is checked before the session is stepped down, so a null result
            // leaves both the session and the profile untouched.
            SealedEdit.target(bundle.copy(profile = withoutLevel(profile, levelId)), bundle.meta.id) ?: return@launch
            if (isCurrent) {
                moveDown()
                // Waits at most 2000 ms for the session to leave this index. On timeout the level
                // is still removed.
                withTimeoutOrNull(2000L) { DropService.state.first { it.currentLevel != index } }
            }
            // Re-reads the current profile instead of reusing the one loaded above, so edits saved
            // during the wait are not overwritten.
            repo.save(withoutLevel(repo.current(), levelId))
        }
    }

    /** Adds [rule] or replaces the one with its id; a null [levelId] means the manual effects. */
    fun saveRule(levelId: String?, rule: Rule) {
        if (levelId == null) {
            mutate { p ->
                if (p.manualEffects.any { it.id == rule.id }) {
                    // An existing rule is replaced in place, keeping its order. A new rule is
                    // appended at the end.
                    p.copy(manualEffects = p.manualEffects.map { if (it.id == rule.id) rule else it })
                } else p.copy(manualEffects = p.manualEffects + rule)
            }
            return
        }
        mutate(transform = levelEdit(levelId) { level ->
            if (level.rules.any { it.id == rule.id }) {
                // Same replace-or-append rule as for manual effects, but scoped to one level.
                level.copy(rules = level.rules.map { if (it.id == rule.id) rule else it })
            } else level.copy(rules = level.rules + rule)
        })
    }

    fun deleteRule(levelId: String?, ruleId: String) {
        if (levelId == null) {
            mutate { p -> p.copy(manualEffects = p.manualEffects.filter { it.id != ruleId }) }
            return
        }
        mutate(transform = levelEdit(levelId) { level -> level.copy(rules = level.rules.filter { it.id != ruleId }) })
    }

    fun setRuleEnabled(levelId: String?, ruleId: String, enabled: Boolean) {
        if (levelId == null) {
            mutate { p ->
                p.copy(manualEffects = p.manualEffects.map { if (it.id == ruleId) it.copy(enabled = enabled) else it })
            }
            return
        }
        mutate(transform = levelEdit(levelId) { level ->
            level.copy(rules = level.rules.map { if (it.id == ruleId) it.copy(enabled = enabled) else it })
        })
    }

    /** Renames sequence [from] to [to], repointing its users; a blank or taken name changes nothing. */
    fun renameEffectSet(from: String, to: String, actions: DropAppActions) {
        mutate { p -> withEffectSetRenamed(p, from, to) }
    }

    /** Deletes sequence [name] unless a rule still runs it; the refusal is shown instead. */
    fun deleteEffectSet(name: String, actions: DropAppActions) {
        val refusal = profile.value?.let { deleteSequenceRefusal(it, name) }
        if (refusal != null) {
            actions.message(refusal)
            return
        }
        deleteSequence(name)
    }

    /**
     * The action that switches sequence [original] to its fork copy (see [withForkSwitched]); null
     * when [original] has no fork copy in the profile, or more than one, as the original alone
     * doesn't say which.
     */
    fun openForkCopy(original: String): (() -> Unit)? {
        val p = profile.value ?: return null
        val copy = p.forkCopies.singleOrNull { forkOf(it) == original } ?: return null
        return { mutate { cur -> withForkSwitched(cur, original, copy) } }
    }

    /** Removes sequence [name] and its manual mirror. */
    fun deleteSequence(name: String) {
        mutate { p -> p.copy(effectSets = p.effectSets - name, manualEffects = p.manualEffects.filterNot { isMirrorFor(it, name) }) }
    }
}
