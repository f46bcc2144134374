package com.ixlaren.drop.toys

import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.RemoteClient
import com.ixlaren.drop.online.Ctlp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * What the toy poll needs from the online side: the signed-in account, the control mirror and
 * the remote link.
 */
class ToyReachOnline(
    scope: CoroutineScope,
    store: OnlineStore,
    val mirror: Ctlp,
    val remote: RemoteClient,
) {
    /** The latest account state; starts signed out until the store is read. */
    @Volatile var account = OnlineStore.OnlineState()

    init {
        scope.launch { store.state.collect { account = it } }
    }

    /** Whether the mirror lets any audience drive the toys. */
    fun othersAllowed(): Boolean = mirror.state.value?.anyToys() == true

    /** Whether a timed pause is running. */
    fun paused(): Boolean = mirror.state.value?.pausedUntil?.let { it > System.currentTimeMillis() } == true
}
