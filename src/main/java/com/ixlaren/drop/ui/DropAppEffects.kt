package com.ixlaren.drop.ui

import android.content.ContentResolver
import android.content.Context
import android.database.ContentObserver
import android.net.Uri
import android.provider.Settings
import androidx.collection.MutableScatterSet
import androidx.compose.foundation.MutatePriority
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.internal.InternalMutatorMutex
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ParcelableSnapshotMutableIntState
import androidx.compose.runtime.snapshots.Snapshot
import com.ixlaren.drop.data.MediaAssets
import com.ixlaren.drop.online.CreatorConsole
import com.ixlaren.drop.ui.market.AppLink
import com.ixlaren.drop.ui.market.MarketNav
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.profiles.SealedEdit
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/** Routes an incoming [link] to its screen; a [linkSeq] of 0 means no link has arrived yet. */
private suspend fun applyMarketLink(linkSeq: Int, link: AppLink?, overlay: MutableState<Overlay?>, marketNav: MutableState<MarketNav?>, marketNavSeq: ParcelableSnapshotMutableIntState, screen: MutableState<NavScreen>, importPrompt: MutableState<Uri?>, marketVm: MarketViewModel) {
    if (linkSeq == 0) return
    when (link) {
        null -> Unit
        is AppLink.MarketPage -> {
            overlay.value = null
            marketNav.value = MarketNav(when (link.page) { MarketTab.HOME -> "home"; MarketTab.MINE -> "mine"; MarketTab.PUBLISH -> "publish" }, "")
            // Bumping the seq makes a repeat of the same page still count as a new request.
            marketNavSeq.intValue = marketNavSeq.intValue + 1
            screen.value = NavScreen.Market
        }
        is AppLink.Effect -> {
            overlay.value = null
            marketNav.value = MarketNav("effect", link.id)
            marketNavSeq.intValue = marketNavSeq.intValue + 1
            screen.value = NavScreen.Market
        }
        is AppLink.Market -> {
            overlay.value = null
            // Seq continues from the previous link nav, starting at 1, so repeated ids are still
            // delivered.
            marketVm._linkNav.value = MarketViewModel.LinkNav(link.id, link.mode, (marketVm._linkNav.value?.seq ?: 0) + 1)
            screen.value = NavScreen.Market
        }
        // A file opened with the app: show Profiles with the import prompt.
        is AppLink.OpenFile -> {
            // The screen is left unchanged; only the Profiles overlay opens.
            importPrompt.value = link.uri
            overlay.value = Overlay.Profiles
        }
    }
}


/**
 * Runs [block] holding [mutex]'s lock. If the running mutation has a higher [priority] this one
 * is refused; otherwise the running one is cancelled and this one takes its place.
 */
private suspend fun <R> runMutation(
    priority: MutatePriority,
    mutex: InternalMutatorMutex,
    block: suspend () -> R,
): R = coroutineScope {
    // Inside coroutineScope the context always holds a Job, so the non-null assertion holds.
    val mutator = InternalMutatorMutex.Mutator(priority, coroutineContext[Job]!!)
    val ref = mutex.currentMutator
    var lastMutator: InternalMutatorMutex.Mutator?
    do {
        lastMutator = ref.get()
        // Only a strictly higher running priority refuses this call; on equal priority the newer
        // mutation wins.
        if (lastMutator != null && mutator.priority < lastMutator.priority) {
            throw CancellationException("Current mutation had a higher priority")
        }
    } while (!ref.compareAndSet(lastMutator, mutator))
    // Cancel the displaced mutation only after this one is installed, so a third caller sees this
    // one as current.
    lastMutator?.job?.cancel()
    mutex.mutex.withLock {
        try {
            block()
        } finally {
            // Clear only if still current; a newer mutator may already have replaced this one.
            ref.compareAndSet(mutator, null)
        }
    }
}


/** Emits [block]'s result, then again whenever a state it read changes and the result differs. */
private suspend fun <T> FlowCollector<T>.emitSnapshotChanges(block: () -> T) {
    val readSet = MutableScatterSet<Any>()
    val readObserver: (Any) -> Unit = { readSet.add(it) }
    // Unlimited capacity, so trySend from the apply observer never drops a change set.
    val appliedChanges = Channel<Set<Any>>(Channel.UNLIMITED)
    // Registered before the first read, so changes applied between reading and waiting are still
    // seen.
    val unregisterApplyObserver = Snapshot.registerApplyObserver { changed, _ ->
        appliedChanges.trySend(changed)
    }
    try {
        var lastValue = Snapshot.takeSnapshot(readObserver).run {
            try {
                enter(block)
            } finally {
                dispose()
            }
        }
        emit(lastValue)
        while (true) {
            var found = false
            var changedObjects = appliedChanges.receive()
            // Drain everything applied so far before re-reading once.
            while (true) {
                // Any drained batch touching a read object triggers one re-read, not one per
                // batch.
                found = found || readSet.any { it in changedObjects }
                changedObjects = appliedChanges.tryReceive().getOrNull() ?: break
            }
            if (found) {
                // Reads are recorded afresh, so objects the block no longer reads stop triggering
                // re-reads.
                readSet.clear()
                val newValue = Snapshot.takeSnapshot(readObserver).run {
                    try {
                        enter(block)
                    } finally {
                        dispose()
                    }
                }
                // An equal result after a re-read is not emitted again.
                if (newValue != lastValue) {
                    lastValue = newValue
                    emit(newValue)
                }
            }
        }
    } finally {
        // Also runs on cancellation, the usual way this endless loop ends.
        unregisterApplyObserver.dispose()
    }
}


/** Emits the current global animator duration scale (1 when unset). */
private suspend fun FlowCollector<Float>.collectAnimatorScale(context: Context) = this.emit(
    Settings.Global.getFloat(
        context.contentResolver,
        Settings.Global.ANIMATOR_DURATION_SCALE,
        /* def= */ 1f,
    )
)


/** Watches [uri] with [observer] and emits the animator duration scale for each change signalled on [channel]. */
private suspend fun FlowCollector<Float>.observeContent(
    resolver: ContentResolver,
    uri: Uri,
    observer: ContentObserver,
    channel: Channel<Unit>,
    context: Context,
) {
    // Each change the observer posts to the channel re-reads the live scale.
    resolver.registerContentObserver(uri, /* notifyForDescendants= */ false, observer)
    try {
        // Runs until the channel is closed or the collector is cancelled; the observer is then
        // always unregistered.
        for (change in channel) collectAnimatorScale(context)
    } finally {
        resolver.unregisterContentObserver(observer)
    }
}


/** POST `/market/listings/{id}/broadcast` with `{rule_id?, action}`; the reply's `sent` count is
 * reported as a message. Needs a signed-in session. */
private suspend fun sendBroadcastCommand(console: CreatorConsole, listingId: String, action: String, ruleId: String?) {
    val body = buildJsonObject {
        ruleId?.let { put("rule_id", it) }; put("action", action)
    }
    val api = console.api
    val path = "/market/listings/$listingId/broadcast"
    val token = console.token()
    // Without a token no request is made; the user is asked to sign in instead.
    if (token == null) {
        console.signInFirst()
        return
    }
    val response = api.post(path, body, token)
    if (response.ok) {
        // A missing or non-integer `sent` counts as 0, e.g. action "clear" with sent 3 reads
        // "Cleared on 3 users", sent 1 reads "... 1 user".
        val sent = response.body?.get("sent")?.jsonPrimitive?.intOrNull ?: 0
        val people = if (sent == 1) "user" else "users"
        // Wording per action: "fire", "clear", anything else means stop.
        val what = when (action) { "fire" -> "Sent to"; "clear" -> "Cleared on"; else -> "Stopped on" }
        console._messages.tryEmit("$what $sent $people")
        console._page.update { it.copy(sending = false) }
    } else {
        console.fail(response)
    }
}


/**
 * Applies [nav] once per [seq]: clears [list] and routes to the page it names.
 * Pages without a route, other than home and effect, are ignored.
 */
private fun applyNavPage(nav: MarketNav?, seq: Int, model: MarketViewModel, list: MutableList<String>, overlay: MutableState<Overlay?>, marketNav: MutableState<String?>, marketNavSeq: MutableIntState, screen: MutableState<String>) {
    // Each seq is applied at most once; a repeat or older seq is a no-op.
    if (nav == null || seq <= model.navSeqApplied) return
    val arg = nav.arg
    val route = when (nav.page) {
        "mine" -> "m"
        "publish" -> if (arg.startsWith("profile:")) "pnp:${arg.removePrefix("profile:")}"
            else if (arg.startsWith("sequence:")) "pns:${arg.removePrefix("sequence:")}"
            else "pn"
        "listing" -> if (arg.isNotEmpty()) "d:$arg" else null
        "user" -> if (arg.isNotEmpty()) "u:$arg" else null
        else -> null
    }
    // Unknown page → ignore; don't consume the seq.
    if (route == null && nav.page !in listOf("home", "effect")) return
    // Marked applied before routing. Example: page "publish" with arg "profile:abc" adds route
    // "pnp:abc".
    model.navSeqApplied = seq
    list.clear(); overlay.value = null; marketNav.value = null
    when (nav.page) {
        "home" -> marketNavSeq.intValue = 0
        "effect" -> { marketNavSeq.intValue = 1; screen.value = ""; marketNav.value = arg; model.loadEffectStats() }
        else -> route?.let { list.add(it) }
    }
}


/** Reloads, one after another, the media list for the current filter, the counts, the total
 * and the preview list. */
private suspend fun loadMedia(assets: MediaAssets, showSystem: MutableState<String>, systemPins: MutableState<List<String>?>, systemPinCounts: MutableState<Map<String, Long>?>, systemTotal: MutableState<Long>, systemPreviewPins: MutableState<List<String>?>) {
    val system = showSystem.value
    systemPins.value = assets.list(system)
    systemPinCounts.value = assets.counts()
    systemTotal.value = assets.countTotal()
    systemPreviewPins.value = assets.previewPins()
}
