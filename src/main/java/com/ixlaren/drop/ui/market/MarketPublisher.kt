/*
 * Runs a publish or a listing edit as one coroutine. publish guards against overlap through busy.
 * run stages the draft, waits for the verification result, calls the repository's edit or publish,
 * and reports the outcome. progress names the current step and is cleared on each normal return,
 * while status keeps the last error. Failures go through fail, and success calls done, then
 * published, then the caller's onPublished.
 */
package com.ixlaren.drop.ui.market

import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.market.EditRequest
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.market.MarketResult
import com.ixlaren.drop.market.ProfileSetRequest
import com.ixlaren.drop.market.PublicProfile
import com.ixlaren.drop.market.PublishRequest
import com.ixlaren.drop.market.retainShared
import com.ixlaren.drop.market.sequenceShareBundle
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class MarketPublisher(
    private val repo: MarketRepository,
    private val scope: CoroutineScope,
    private val fail: (String) -> Unit,
    private val done: (String) -> Unit,
    private val myPublic: StateFlow<PublicProfile?>,
    private val readMyPublic: suspend () -> MarketResult<PublicProfile?>,
    private val published: () -> Unit,
) {
    /** A publish is running. */
    val busy = MutableStateFlow(false)

    /** The last publish's error; cleared when a new one starts. */
    val status = MutableStateFlow<String?>(null)

    /** The step a running publish is on. */
    val progress = MutableStateFlow<String?>(null)

    /** Rezultatul pregătirii: sesiunea, pachetul sursă, documentul și id-urile asset-urilor. */
    private data class Staged(
        val session: String?,
        val source: ProfileBundle,
        val doc: ProfileBundle,
        val assetIds: List<String>,
    )

    /** Pornește publicarea, dacă nu rulează deja una. */
    fun publish(
        draft: ShareDraft,
        confirm: suspend () -> MarketVerificationResult,
        onPublished: () -> Unit,
    ) {
        // A second call while one is running is dropped, not queued.
        if (busy.value) return
        busy.value = true
        status.value = null
        scope.launch {
            try {
                if (run(draft, confirm)) onPublished()
            } finally {
                // This is reset in finally so that a throwing run or a cancelled scope still frees
                // the publisher.
                busy.value = false
            }
        }
    }

    /** Stages [draft], asks [confirm] for the verification, then publishes or edits; true on success. */
    private suspend fun run(draft: ShareDraft, confirm: suspend () -> MarketVerificationResult): Boolean {
        // Staging comes before verification, so an unreadable profile or a failed username claim
        // ends the run without showing the challenge.
        val staged = stage(draft) ?: return false
        // The verification step stays in force: a cancelled one publishes nothing.
        val token = when (val verified = confirm()) {
            is MarketVerificationResult.Verified -> verified.token
            // A cancelled check sets no status and calls no fail callback; the run just ends
            // quietly.
            MarketVerificationResult.Cancelled -> { progress.value = null; return false }
        }
        progress.value = "Publishing\u2026"
        val edit = draft.editListingId
        val result = if (edit != null) {
            repo.edit(EditRequest(edit, draft.title, draft.description, draft.setup, draft.tags, draft.banner, draft.removeBanner, token))
                .let { if (it is MarketResult.Err) it else MarketResult.Ok(edit) }
        } else {
            repo.publish(PublishRequest(draft.updateListingId, draft.title, draft.description, draft.setup, draft.version,
                draft.tags, staged.doc.toText(), staged.assetIds, draft.banner, draft.removeBanner, token,
                draft.creatorSync, draft.sequenceMode))
        }
        progress.value = null
        return when (result) {
            is MarketResult.Err -> { status.value = result.message; fail(result.message); false }
            is MarketResult.Ok -> {
                // Only a new publish stamps the source profile with the result value and the draft
                // version; edits skip this step.
                if (edit == null) repo.stampPublished(staged.source.meta.id, result.value, draft.version)
                done(if (edit != null) "saved \u201c${draft.title}\u201d" else "published \u201c${draft.title}\u201d")
                published()
                true
            }
        }
    }

    /** Reads the source profile, cuts it to what the draft shares and claims the username when there is none yet. */
    private suspend fun stage(draft: ShareDraft): Staged? {
        progress.value = "Preparing\u2026"
        // A null profileId means using the first value of the active profile id flow.
        val source = repo.profiles.bundle(draft.profileId ?: repo.profiles.activeProfileId.first())
            ?: return stop("that profile couldn't be read")
        // Sequence mode builds the shared document from the chosen sequences. Otherwise the source
        // is cut down to the include filter.
        val doc = if (draft.sequenceMode) sequenceShareBundle(source, draft.sequences.toSet()) else retainShared(source, draft.include)
        val public = myPublic.value ?: readMyPublic().getOrNull()
        // A username is claimed only when the known public profile has none and the form holds a
        // non-blank name. After the claim, the public profile is read again.
        if (public?.username.isNullOrEmpty() && draft.username.isNotBlank()) {
            val claimed = repo.setMyProfile(ProfileSetRequest(draft.username.trim(), "", "", null, emptyList(), null, false, null, false))
            if (claimed is MarketResult.Err) return stop(claimed.message)
            readMyPublic()
        }
        // The session falls back to the trimmed draft username when no public profile was read,
        // and no asset ids are staged.
        return Staged(public?.username ?: draft.username.trim(), source, doc, emptyList())
    }

    private fun stop(message: String): Staged? {
        progress.value = null
        status.value = message
        fail(message)
        return null
    }
}
