package com.ixlaren.drop.integrations

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.data.JsonFileStore
import com.ixlaren.drop.integrations.chaster.BackendToken
import com.ixlaren.drop.integrations.chaster.ChasterLockFold.PollStamp
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock

/**
 * Drop's Chaster integration client.
 */
class ChasterClient {

    /**
     * Snapshot of the Chaster link and the observed lock.
     */
    data class State(
        val linked: Boolean = false,
        val username: String = "",
        val locked: Boolean = false,
        val lockEndsAtMs: Long? = null,
        val addsThisHour: Int = 0,
        val error: String? = null,
        val frozen: Boolean = false,
        val forfeiting: Boolean = false,
        val gone: Boolean = false,
        val configGen: Long = 0L,
        /** Last observed lock stamp. */
        val polled: PollStamp? = null,
    )

    /**
     * Returns at once; the teardown runs later on scope, so the link may still be present right
     * after this returns.
     */
    fun disconnect() {
        scope.launch {
            // Holding gate keeps this teardown from interleaving with other work that takes the
            // same lock.
            gate.withLock {
                reset(null)
                val now = System.currentTimeMillis()
                AppGraph.sessionStore.networkRequest.update { it.chasterUnlocked(now) }
                settings.update { it.forgetLink() }
                // Drop the cached backend token and its expiry so later calls see NotLinked rather
                // than reusing them.
                backendToken = ""
                backendExpiresAtMs = 0L
                lastBackend = BackendToken.NotLinked
                // Only tell the backend to drop the link when signed in online.
                val token = store.state.first().token
                if (token.isNotEmpty()) {
                    api.call("DELETE", "/integrations/chaster", null, token)
                }
                adds.clear()
            }
            AppGraph.sessionStore.networkRequest.update { it.clearChasterExtension() }
        }
    }

}
