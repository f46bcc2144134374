package com.ixlaren.drop.ui.profiles

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.ui.components.ButtonVariant
import com.ixlaren.drop.ui.components.CenterSheetSlot
import com.ixlaren.drop.ui.components.FrostButton
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.data.CreatorSeals
import com.ixlaren.drop.ui.market.profileChangeRefusalNow
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Shared save resolver for the profile editors: decides whether an edit lands on the edited profile,
 * on a fresh copy of it, or nowhere, asking the user through [asking] / [reply] when needed.
 */
internal object SealedEdit {

    /** The user's answer to a [Question]. */
    enum class Choice {

        /** Clone the profile and let the edit land on the clone. */
        Copy,

        /** Apply the edit to the edited profile itself. */
        Anyway,

        /** Write nothing. */
        Cancel,
    }

    /**
     * On-profile save prompt contents.
     *
     * @param copyOk whether "Apply as copy" is offered.
     */
    data class Question(val copyOk: Boolean)

    /** The answer slot of the prompt in flight; completed by the prompt UI. */
    @Volatile
    var reply: CompletableDeferred<Choice>? = null

    private val _asking = MutableStateFlow<Question?>(null)

    /** The prompt the open editor is waiting on, if any (see [ask]). */
    val asking: StateFlow<Question?> = _asking.asStateFlow()

    /** Serializes [target] and [saveActive] so that two decisions never interleave. */
    private val turn = Mutex()

    /**
     * Resolves the edit [replace] of the profile [id]. Returns the id the edit should land on, or null to
     * write nothing; a profile that no longer has a bundle keeps its id.
     */
    suspend fun target(replace: ProfileBundle, id: String): String? = turn.withLock {
        // With no bundle, nothing is compared and no question is asked.
        val mine = AppGraph.profileRepository.bundle(id) ?: return@withLock id
        decide(mine, replace)
    }

    /**
     * Applies [transform] to the active profile. Returns true when nothing needed saving or the edit was
     * saved, false when the decision cancelled it.
     */
    suspend fun saveActive(transform: (Profile?) -> Profile?): Boolean = turn.withLock {
        val repository = AppGraph.profileRepository
        val bundle = repository.activeBundle.first()
        // A null transform result means nothing to save, which counts as success.
        val edited = transform(bundle.profile) ?: return@withLock true
        val proposed = bundle.copy(profile = edited)
        decide(bundle, proposed) ?: return@withLock false
        // The decision may have switched to a copy, so the edit is rebuilt on the now current profile.
        val current = repository.current()
        transform(current)?.let { repository.save(it) }
        true
    }

    /**
     * Decides where the edit [edited] of [mine] lands: the id of [mine], the id of a copy of it (made active
     * when [mine] was the active profile), or null to write nothing.
     */
    suspend fun decide(mine: ProfileBundle, edited: ProfileBundle): String? {
        val currentId = mine.meta.id
        // Whether the edit needs a decision at all.
        val needsDecision = withContext(Dispatchers.Default) { CreatorSeals.verify(mine) != null && CreatorSeals.verify(edited) == null }
        if (!needsDecision) return currentId
        val repository = AppGraph.profileRepository
        val active = repository.activeProfileId.first()
        // A copy of the active profile must be switched to, so it is not offered while switching
        // is refused.
        val copyOk = !(currentId == active && profileChangeRefusalNow("switch") != null)
        val copy = when (ask(active, Question(copyOk = copyOk))) {
            // A failed duplicate writes nothing.
            Choice.Copy -> repository.duplicate(currentId).getOrNull() ?: return null
            Choice.Anyway -> return currentId
            Choice.Cancel -> return null
        }
        // A copy of a non-active profile is not switched to.
        if (currentId != active) return copy.id
        // The copy of the active profile takes its place.
        if (repository.switch(copy.id).isFailure) return null
        return copy.id
    }

    /** Puts [question] up and suspends until the prompt UI completes [reply]. */
    suspend fun ask(active: String, question: Question): Choice {
        // A local slot, so the watcher completes this prompt's answer even after [reply] has moved
        // on.
        val mine = CompletableDeferred<Choice>()
        // The slot is set before the question is shown, so a UI reacting to [asking] finds it.
        reply = mine
        _asking.value = question
        try {
            return coroutineScope {
                // The prompt only holds while the profile it was raised under stays active.
                val watch = launch {
                    // A switch of the active profile while the prompt is up answers Cancel; if the
                    // UI already answered, complete() is a no-op.
                    AppGraph.profileRepository.activeProfileId.first { it != active }
                    mine.complete(Choice.Cancel)
                }
                // Cancelling the watcher is required: it waits for a profile switch that may never
                // come, and coroutineScope would not return until it ends.
                mine.await().also { watch.cancel() }
            }
        } finally {
            // Cleared on every exit, including cancellation, so no stale prompt stays up.
            reply = null
            _asking.value = null
        }
    }
}

/**
 * Centered sheet asking whether to edit a creator profile, shown while
 * [[SealedEdit.asking]] holds a question.
 */
@Composable
fun SealedEditPrompt() {
    val question by SealedEdit.asking.collectAsState()
    // With no pending question nothing is drawn.
    val q = question ?: return
    // The dismiss callback is created once and remembered. The same instance then reaches
    // both the sheet and the confirm content on every recomposition.
    val onDismiss = remember { { SealedEdit.reply?.complete(SealedEdit.Choice.Cancel); Unit } }
    CenterSheetSlot(
        "Edit creator profile?", onDismiss,
        "Editing this profile will lock supporter features in this profile. Upgrade to supporter.",
        primary = { FrostButton("Cancel", onDismiss, variant = ButtonVariant.Ghost) },
    ) {
        if (q.copyOk) {
            Spacer(Modifier.height(8.dp))
            FrostButton("Edit a copy", { SealedEdit.reply?.complete(SealedEdit.Choice.Copy) }, variant = ButtonVariant.Primary)
        }
        Spacer(Modifier.height(8.dp))
        // "Edit anyway" is the primary action only when no copy option is shown. Next
        // to "Edit a copy" it drops to secondary.
        FrostButton(
            "Edit anyway", { SealedEdit.reply?.complete(SealedEdit.Choice.Anyway) },
            variant = if (q.copyOk) ButtonVariant.Secondary else ButtonVariant.Primary,
        )
    }
}
