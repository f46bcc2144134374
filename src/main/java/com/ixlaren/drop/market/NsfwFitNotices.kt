package com.ixlaren.drop.market

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * App-wide notices that a profile's sites don't fit the user's chosen NSFW model.
 * A singleton so every entry point publishes into the same [current] state.
 */
object NsfwFitNotices {

    /**
     * The notice to show right now, if any. A fresh check replaces it; applying
     * the fix clears it.
     */
    private val _current = MutableStateFlow<NsfwFitNotice?>(null)
    val current: StateFlow<NsfwFitNotice?> = _current.asStateFlow()

    /** Clears the notice shown now. */
    fun dismiss() {
        _current.value = null
    }

    /**
     * After a merge grows a set: only the newly [added] sites are judged. A merge
     * that adds nothing is a no-op. Without a [title], the profile's display title
     * is looked up; no title at all means no check.
     */
    suspend fun afterMerge(
        profile: Profile,
        profileId: String,
        authorNsfwModel: String?,
        title: String?,
        added: Set<FitSite>,
    ) {
        if (added.isEmpty()) return
        // An explicit title skips the repository lookup.
        val name = title
            ?: AppGraph.profileRepository.bundle(profileId)?.meta?.displayTitle()
            ?: return
        check(profile, profileId, name, authorNsfwModel, added)
    }

    /**
     * After a profile install lands: the whole profile is judged.
     */
    suspend fun afterProfileInstall(profileId: String, authorNsfwModel: String?) {
        val b = AppGraph.profileRepository.bundle(profileId) ?: return
        // A null site set marks the notice as covering the whole profile.
        check(b.profile, profileId, b.meta.displayTitle(), authorNsfwModel, null)
    }

    /**
     * After a sequence install adds sites: those sites are judged against the
     * current profile, under the active profile's id.
     */
    suspend fun afterSequenceInstall(install: ProfileRepository.SequenceInstall) {
        if (install.added.isEmpty()) return
        val repo = AppGraph.profileRepository
        // Takes the active id once; sequence sites are judged under whichever profile is active at
        // this moment.
        val active = repo.activeProfileId.first()
        check(
            repo.current(), active, install.title, install.authorNsfwModel,
            install.added.map(FitSite::InSet).toSet(),
        )
    }

    /**
     * Applies the fit for the current notice to its profile, writes it to the
     * target chosen by [SealedEdit] and clears the notice. Does nothing when there
     * is no notice or no target.
     */
    suspend fun applyMatchEverything(): Result<Unit> {
        val notice = _current.value ?: return Result.success(Unit)
        val repo = AppGraph.profileRepository
        val base = repo.bundle(notice.profileId)
            ?: return Result.failure(IllegalArgumentException("No such profile"))
        // A failed fit returns its error as is, and the notice is kept.
        val profile = withContext(Dispatchers.Default) { execFit(notice, base) }
            .getOrElse { return Result.failure(it) }
        val edited = base.copy(profile = profile)
        // A null target returns success with no write, and the notice stays published.
        val live = SealedEdit.target(edited, notice.profileId) ?: return Result.success(Unit)
        // Re-reads the target bundle so its own meta is kept; only the fitted profile replaces its
        // profile.
        val latest = repo.bundle(live)
            ?: return Result.failure(IllegalArgumentException("No such profile"))
        // Cleared before the save, so a failed save still leaves no notice.
        _current.value = null
        return repo.saveBundle(latest.copy(profile = profile))
    }

    /**
     * Judges [sites] (or the whole [profile] when null) against the NSFW model
     * from settings and publishes a notice when anything doesn't fit.
     */
    suspend fun check(profile: Profile, profileId: String, title: String, authorNsfwModel: String?, sites: Set<FitSite>?) {
        val pref = AppGraph.settingsRepository.current().nsfwModel
        val box = NsfwModel.fromPref(pref)
        // With sites given, only that slice of the profile is judged.
        val judged = if (sites != null) slice(profile, sites) else profile
        val unfit = withContext(Dispatchers.Default) { execFit(judged, box) }
        if (unfit.isNotEmpty()) {
            // Suggest the author's built-in model, unless it is the one already in use.
            val suggestion = builtInNsfwModel(authorNsfwModel)
                ?.takeIf { it.id != box.id }
            // Replaces any earlier notice; a check with nothing unfit leaves the earlier one in
            // place.
            _current.value = NsfwFitNotice(profileId, title, sites, box, suggestion, unfit)
        }
    }

}
