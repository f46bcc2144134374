package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.core.model.bundleFileName
import com.ixlaren.drop.core.model.enableEffectsIn
import com.ixlaren.drop.core.model.isSafeProfileId
import com.ixlaren.drop.core.model.MarketSource
import com.ixlaren.drop.core.model.parseBundle
import com.ixlaren.drop.core.model.referencedEffectIds
import java.io.File

/**
 * Store action of a market install (case 1 of effects.EraserLayersKtLambda1, which hands it
 * here): [json] lands as a copy titled [title], bound to [listingId]; with [replace] it
 * overwrites the copy already installed from that listing.
 */
internal fun ProfileRepositoryImpl.installMarketAction(
    store: ProfileRepositoryImpl.Store,
    json: String,
    title: String?,
    listingId: String?,
    replace: Boolean,
): Pair<Any?, ProfileRepositoryImpl.Store> {
    val repo = this
    val bundles = store.bundles
    return when (val parse = parseBundle(json)) {
      is BundleParse.Ok -> {
        val bundle = parse.bundle
        val enabled = bundle.copy(
            effectOverrides = enableEffectsIn(bundle.effectOverrides,
                bundle.referencedEffectIds()))
        val profile = enabled.profile
        val meta = enabled.meta
        repo.materialize(store.active())
        val now = repo.nowStamp()
        val name = title?.trim()?.takeIf { it.isNotEmpty() } ?: meta.title
        val createdAt = meta.createdAt
        // createdAt is kept when present and filled with now only when empty; updatedAt is
        // always now, and published is cleared on import.
        val stamped = enabled.meta.copy(
            title = name,
            createdAt = if (createdAt.isEmpty()) now else createdAt,
            updatedAt = now,
            publishedAs = null,
        )
        // A bundle already installed from the same market listing.
        val installed = bundles.firstOrNull { candidate ->
          candidate.meta.market?.listingId?.takeIf { it.isNotEmpty() } == listingId
        }
        // When listingId is null, this also matches the first bundle whose listing id is
        // missing or empty.
        val installedId = installed?.meta?.id
        // With flag set, the bundle overwrites the existing install and keeps its id;
        // MarketInstall's second value true marks that replacement.
        if (replace && installedId != null) {
          val hoisted = CreatorSeals.hoistManualEffects(profile)
          val replaced = enabled.copy(meta = stamped.copy(id = installedId), profile = hoisted)
              .normalized()
          // On a failed write the store is returned unchanged, so the in-memory list never
          // holds an unsaved bundle.
          if (!repo.writeBundle(replaced)) {
            return Pair(ProfileRepositoryImpl.writeFailed<ProfileRepository.MarketInstall>(), store)
          }
          return Pair(Result.success(ProfileRepository.MarketInstall(replaced.meta, true)),
              store.with(replaced))
        }
        val candidateId = stamped.id
        // The bundle's own id is reused only if it is a valid profile id, is unused in the
        // store and has no file on disk; otherwise a fresh id is drawn.
        val reusable = isSafeProfileId(candidateId) &&
            bundles.none { it.meta.id == candidateId }
        val id = if (reusable &&
            !File(repo.profilesDir, bundleFileName(candidateId)).exists()) {
          candidateId
        } else {
          repo.freshId(store)
        }
        // When a same-listing install exists but is not being replaced, the copy drops its
        // market link so two bundles never share one listing.
        val fresh = if (installedId != null) stamped.copy(market = null) else stamped
        val hoisted = CreatorSeals.hoistManualEffects(profile)
        val added = enabled.copy(meta = fresh.copy(id = id), profile = hoisted).normalized()
        if (!repo.writeBundle(added)) {
          return Pair(ProfileRepositoryImpl.writeFailed<ProfileRepository.MarketInstall>(), store)
        }
        Pair(Result.success(ProfileRepository.MarketInstall(added.meta, false)),
            store.copy(bundles = CreatorSeals.sortedForList(bundles + added)))
      }
      is BundleParse.Fail -> Pair(
          Result.failure<ProfileRepository.MarketInstall>(
              IllegalArgumentException(parse.error.message)),
          store)
    }
}

/** Installs a market bundle as a profile (see [installMarketAction]). */
@Suppress("UNCHECKED_CAST")
suspend fun ProfileRepositoryImpl.installMarketBundle(
    text: String,
    listingId: String,
    title: String?,
    replace: Boolean,
): Result<ProfileRepository.MarketInstall> =
    mutate { installMarketAction(it, text, title, listingId, replace) } as Result<ProfileRepository.MarketInstall>

/** Records that [profileId] is published as [listingId] at [version]. */
suspend fun ProfileRepositoryImpl.stampPublishedAs(profileId: String, listingId: String, version: String): Result<Unit> {
    val bundle = bundle(profileId) ?: return Result.failure(IllegalArgumentException("No such profile"))
    return saveBundle(bundle.copy(meta = bundle.meta.copy(publishedAs = MarketSource(listingId, version))))
}
