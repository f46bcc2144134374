package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.ProfileBundle

/**
 * Store update that saves [bundle] over a stored profile. Kind 0 looks the profile up
 * by id among all bundles; any other kind only accepts the active profile.
 */
class ProfileRepositoryImplStoreUpdate(
    private val bundle: ProfileBundle,
    private val impl: ProfileRepositoryImpl,
    private val arity: Int,
) : Function1<Any, Any> {
    /**
     * Returns a pair of the result and the store to keep; every failure path hands back the
     * incoming store unchanged.
     */
    override fun invoke(p1: Any): Any = when (arity) {
        0 -> run {
            val store = p1 as ProfileRepositoryImpl.Store
            // Kind 0 matches any stored bundle by id; an unknown id fails without writing.
            val cur = store.bundles.firstOrNull { it.meta.id == bundle.meta.id }
                ?: return@run Result.failure<Unit>(IllegalArgumentException("No such profile")) to store
            val saved = bundle.copy(
                meta = bundle.meta.copy(updatedAt = impl.nowStamp()),
            )
            // Reconcile creator seals with the stored bundle before writing.
            val settled = CreatorSeals.settle(cur, saved).normalized()
            // The store is replaced only after the write succeeds, so a failed write leaves it as
            // it was.
            if (!impl.writeBundle(settled)) {
                return@run ProfileRepositoryImpl.writeFailed<Unit>() to store
            }
            Result.success(Unit) to store.with(settled)
        }
        else -> run {
            val store = p1 as ProfileRepositoryImpl.Store
            // This kind refuses any bundle that is not the active one, even if its id exists among
            // the stored bundles.
            if (bundle.meta.id != store.active().meta.id) {
                return@run Result.failure<Unit>(IllegalArgumentException("Not the active profile")) to store
            }
            val cur = store.active()
            val saved = bundle.copy(
                meta = bundle.meta.copy(updatedAt = impl.nowStamp()),
            )
            // Reconcile creator seals with the stored bundle before writing.
            val settled = CreatorSeals.settle(cur, saved).normalized()
            if (!impl.writeBundle(settled)) {
                return@run ProfileRepositoryImpl.writeFailed<Unit>() to store
            }
            Result.success(Unit) to store.with(settled)
        }
    }
}
