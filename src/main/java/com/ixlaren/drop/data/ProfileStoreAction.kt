/*
 * Implements each profile-store mutation as a function from the current
 * ProfileRepositoryImpl.Store to a pair of the call's Result and the next store. Every failure
 * path returns the input store unchanged. Actions that add or rewrite a bundle first write it
 * through impl.writeBundle, and they extend the store only after that write succeeds. Create,
 * Import, Duplicate and Activate call impl.materialize on the active bundle before they write.
 * Merge and Delete do not call it.
 */
package com.ixlaren.drop.data

import com.ixlaren.drop.core.data.ProfileRepository
import com.ixlaren.drop.core.model.BundleParse
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.ProfileBundle
import com.ixlaren.drop.core.model.ProfileMeta
import com.ixlaren.drop.core.model.bundleFileName
import com.ixlaren.drop.core.model.create
import com.ixlaren.drop.core.model.enableEffectsIn
import com.ixlaren.drop.core.model.isSafeProfileId
import com.ixlaren.drop.core.model.parseBundle
import com.ixlaren.drop.core.model.referencedEffectIds
import java.io.File

/**
 * Each store mutation as a transform of a [ProfileStore]: it returns the call's result together with the next
 * store. It runs in [impl]'s scope for fresh ids, time stamps and the files it writes or deletes.
 */
internal sealed class ProfileStoreAction(val impl: ProfileRepositoryImpl) : (ProfileRepositoryImpl.Store) -> Pair<Any?, ProfileRepositoryImpl.Store> {

    /**
     * Adds a new profile with an empty Profile, a fresh id, the trimmed title and the current
     * stamp.
     */
    class Create(impl: ProfileRepositoryImpl, private val title: String) : ProfileStoreAction(impl) {
        override fun invoke(store: ProfileRepositoryImpl.Store): Pair<Any?, ProfileRepositoryImpl.Store> {
            // The outgoing active bundle is materialized before the fresh id is drawn and the new
            // bundle is written.
            impl.materialize(store.active())
            val bundle = ProfileBundle(
                meta = ProfileMeta.create(impl.freshId(store), title.trim(), impl.nowStamp()),
                profile = Profile(),
            ).normalized()
            // A failed write leaves the store as it was, so the list never gains a bundle whose
            // file was not written.
            if (!impl.writeBundle(bundle)) return Pair(ProfileRepositoryImpl.writeFailed<ProfileMeta>(), store)
            // The new bundle joins the list, and the whole list is re-sorted by
            // CreatorSeals.sortedForList rather than appended at the end.
            return Pair(Result.success(bundle.meta), store.copy(bundles = CreatorSeals.sortedForList(store.bundles + bundle)))
        }
    }

    /**
     * Adds a bundle parsed from blob as a new profile. A parse failure becomes an
     * IllegalArgumentException that carries the parser's message, and the store is left as it was.
     */
    class Import(impl: ProfileRepositoryImpl, private val blob: String) : ProfileStoreAction(impl) {
        override fun invoke(store: ProfileRepositoryImpl.Store): Pair<Any?, ProfileRepositoryImpl.Store> {
            when (val parsed = parseBundle(blob)) {
                is BundleParse.Fail -> return Pair(Result.failure<ProfileMeta>(IllegalArgumentException(parsed.error.message)), store)
                is BundleParse.Ok -> {
                    val incoming = parsed.bundle
                    impl.materialize(store.active())
                    val stamp = impl.nowStamp()
                    val meta = incoming.meta
                    val sealed = meta.id
                    // An empty createdAt or updatedAt takes the one stamp taken above, while a
                    // non-empty value is kept as imported. An id that is unsafe or already taken
                    // is replaced by impl.freshId(store).
                    val imported = incoming.copy(
                        meta = meta.copy(
                            // Keep the bundle's own id only when it is safe and not yet taken, in the store or on disk.
                            id = if (isSafeProfileId(sealed) && store.bundles.none { it.meta.id == sealed } &&
                                !File(impl.profilesDir, bundleFileName(sealed)).exists()
                            ) {
                                sealed
                            } else {
                                impl.freshId(store)
                            },
                            createdAt = meta.createdAt.ifEmpty { stamp },
                            updatedAt = meta.updatedAt.ifEmpty { stamp },
                        ),
                        // Let CreatorSeals reconcile the incoming profile's manual effects.
                        profile = CreatorSeals.hoistManualEffects(incoming.profile),
                        // Turn on every effect the imported bundle references.
                        effectOverrides = enableEffectsIn(
                            incoming.effectOverrides,
                            incoming.referencedEffectIds(),
                        ),
                    ).normalized()
                    // As in Create, a failed write returns the untouched store.
                    if (!impl.writeBundle(imported)) return Pair(ProfileRepositoryImpl.writeFailed<ProfileMeta>(), store)
                    return Pair(Result.success(imported.meta), store.copy(bundles = CreatorSeals.sortedForList(store.bundles + imported)))
                }
            }
        }
    }

    /**
     * Merges a parsed bundle into the active profile with ProfileMerge.Picks.all instead of adding
     * a profile, and reports what the merge added.
     */
    class Merge(impl: ProfileRepositoryImpl, private val blob: String) : ProfileStoreAction(impl) {
        override fun invoke(store: ProfileRepositoryImpl.Store): Pair<Any?, ProfileRepositoryImpl.Store> {
            when (val parsed = parseBundle(blob)) {
                is BundleParse.Fail -> return Pair(Result.failure<ProfileRepository.MarketMerge>(IllegalArgumentException(parsed.error.message)), store)
                is BundleParse.Ok -> {
                    val incoming = parsed.bundle
                    val local = store.active()
                    val before = local.profile
                    // Incoming manual effects are hoisted before merging, matching Import. The
                    // local side is the active bundle as it stands in the store.
                    val merged = ProfileMerge.merge(local, incoming.copy(profile = CreatorSeals.hoistManualEffects(incoming.profile)), ProfileMerge.Picks.all)
                    val after = merged.bundle.profile
                    // The outcome's profileId is the local active profile's id, while its title
                    // comes from the incoming bundle.
                    val source = local.meta.id
                    val sourceName = incoming.meta.displayTitle()
                    // addedRules keeps the merged profile's rule order minus ids present before;
                    // for example, before [a, b] and after [a, b, c] gives [c]. addedSets is the
                    // key difference of effectSets.
                    val outcome = ProfileRepository.MarketMerge(
                        title = sourceName,
                        profileId = source,
                        profile = after,
                        addedRules = MarketManifest.ruleIds(after) - MarketManifest.ruleIds(before).toSet(),
                        addedSets = (after.effectSets.keys - before.effectSets.keys).toList(),
                        authorNsfwModel = incoming.meta.nsfwModel,
                        changed = merged.summary.changed,
                    )
                    // Nothing changed: report the merge without touching disk or the store.
                    if (!merged.summary.changed) return Pair(Result.success(outcome), store)
                    // Settle the merged bundle against the local one before it is written.
                    val bundle = CreatorSeals.settle(
                        local,
                        merged.bundle.copy(meta = local.meta.copy(updatedAt = impl.nowStamp())),
                    ).normalized()
                    // A failed write returns the untouched store, and the computed outcome is not
                    // reported.
                    if (!impl.writeBundle(bundle)) return Pair(ProfileRepositoryImpl.writeFailed<ProfileRepository.MarketMerge>(), store)
                    // Report the settled profile that was actually written.
                    val landed = outcome.copy(profile = bundle.profile)
                    return Pair(Result.success(landed), store.with(bundle))
                }
            }
        }
    }

    /**
     * Copies any stored bundle, not only the active one, under a fresh id. The copy's title is the
     * source's display title plus " (copy)", so "Night" becomes "Night (copy)", and both of its
     * timestamps get the same stamp.
     */
    class Duplicate(impl: ProfileRepositoryImpl, private val sourceId: String) : ProfileStoreAction(impl) {
        override fun invoke(store: ProfileRepositoryImpl.Store): Pair<Any?, ProfileRepositoryImpl.Store> {
            // The missing-id check runs before the active bundle is materialized, so an unknown id
            // causes no side effect.
            val source = store.bundles.find { it.meta.id == sourceId }
                ?: return Pair(Result.failure<ProfileMeta>(IllegalArgumentException("No such profile")), store)
            impl.materialize(store.active())
            val stamp = impl.nowStamp()
            val copy = source.copy(
                meta = source.meta.copy(
                    id = impl.freshId(store),
                    title = source.meta.displayTitle() + " (copy)",
                    createdAt = stamp,
                    updatedAt = stamp,
                ),
            ).normalized()
            if (!impl.writeBundle(copy)) return Pair(ProfileRepositoryImpl.writeFailed<ProfileMeta>(), store)
            return Pair(Result.success(copy.meta), store.copy(bundles = CreatorSeals.sortedForList(store.bundles + copy)))
        }
    }

    /**
     * Fails for an unknown id before any side effect. Otherwise it materializes the outgoing
     * active bundle, persists the pointer and then switches activeId in the store.
     */
    class Activate(impl: ProfileRepositoryImpl, private val id: String) : ProfileStoreAction(impl) {
        override fun invoke(store: ProfileRepositoryImpl.Store): Pair<Any?, ProfileRepositoryImpl.Store> {
            if (store.bundles.none { it.meta.id == id }) {
                return Pair(Result.failure<Unit>(IllegalArgumentException("No such profile")), store)
            }
            impl.materialize(store.active())
            impl.writePointer(id)
            return Pair(Result.success(Unit), store.copy(activeId = id))
        }
    }

    /**
     * Deleting the active id is checked first, so it yields IllegalStateException even before the
     * existence check runs.
     */
    class Delete(impl: ProfileRepositoryImpl, private val id: String) : ProfileStoreAction(impl) {
        override fun invoke(store: ProfileRepositoryImpl.Store): Pair<Any?, ProfileRepositoryImpl.Store> {
            if (id == store.activeId) {
                return Pair(Result.failure<Unit>(IllegalStateException("Switch to another profile before deleting this one")), store)
            }
            if (store.bundles.none { it.meta.id == id }) {
                return Pair(Result.failure<Unit>(IllegalArgumentException("No such profile")), store)
            }
            // The bundle file is removed before the store drops its entry. filterNot keeps the
            // remaining order, so no re-sort follows.
            File(impl.profilesDir, bundleFileName(id)).delete()
            return Pair(Result.success(Unit), store.copy(bundles = store.bundles.filterNot { it.meta.id == id }))
        }
    }
}
