/*
 * Packs many unrelated zero-argument lambdas into one function class: the constructor fixes an
 * integer selector and one captured target, and invoke casts that target to the type the chosen
 * branch expects, returning a value or Unit for branches run only for their effect. Branches share
 * no state, and a target of the wrong type makes the cast throw ClassCastException. The secondary
 * constructor drops the view model and always selects branch 14. The file-level suppression lets
 * branches reach library-internal members such as the snackbar continuation and descriptor
 * hashing.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package com.ixlaren.drop

import android.app.NotificationManager
import android.net.ConnectivityManager
import android.view.ViewParent

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.lifecycle.viewModelScope
import androidx.savedstate.Recreator
import androidx.savedstate.SavedStateRegistryOwner

import com.ixlaren.drop.capture.nsfw.NsfwBackend
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.EngineRuntime
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.service.EngineGateway
import com.ixlaren.drop.effects.AnswerView
import com.ixlaren.drop.effects.answerBox
import com.ixlaren.drop.effects.view
import com.ixlaren.drop.integrations.ChasterClient
import com.ixlaren.drop.integrations.chaster.ChasterApi
import com.ixlaren.drop.market.MarketRepository
import com.ixlaren.drop.online.CreatorConsole
import com.ixlaren.drop.online.FriendsRepository
import com.ixlaren.drop.overlay.CensorWindows
import com.ixlaren.drop.service.ToyService
import com.ixlaren.drop.ui.DropAppDropApp27Lambda
import com.ixlaren.drop.ui.friends.FiredEntry
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.home.HomeViewModel
import com.ixlaren.drop.ui.market.ShareForm
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.settings.SettingsViewModel
import com.ixlaren.drop.ui.theme.BackdropLambda0
import com.ixlaren.drop.ui.theme.FrostSans
import com.ixlaren.drop.ui.theme.SansStyles

import kotlin.coroutines.resume

import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.descriptors.SerialDescriptorImpl
import kotlinx.serialization.internal.hashCodeImpl

/** Several small lambdas behind one class; [id] selects which one runs on its target [t]. */
class BootstrapLambda3(private val id: Int, private val t: Any?) : () -> Any? {

    /** Stops the rule of a fired entry; the view model is not kept. */
    constructor(@Suppress("UNUSED_PARAMETER") model: FriendsViewModel, entry: FiredEntry) : this(14, entry)

    @Suppress("UNCHECKED_CAST")
    override fun invoke(): Any? = when (id) {
        0 -> {
            (t as FriendsRepository).refresh()
            Unit
        }
        1 -> {
            val owner = t as SavedStateRegistryOwner
            owner.lifecycle.addObserver(Recreator(owner))
            Unit
        }
        2 -> t as NsfwBackend
        3 -> {
            // The cast allows null, so a missing manager yields false; true only when the active
            // network is unmetered.
            val manager = t as ConnectivityManager?
            manager != null && !manager.isActiveNetworkMetered
        }
        4 -> {
            val cover = t as EffectSpec.AnswerCover
            // use closes the box once the view is built, even if view throws.
            var answer: AnswerView = answerBox(cover, cover.phrases, 7L).use { view(it) }
            // For WriteLines covers the answer is rebuilt with its fourth field set to 30% of
            // times by integer division; for example, times 7 gives 21 / 10 = 2.
            if (cover is EffectSpec.WriteLines) {
                val times = answer.times
                answer = AnswerView(answer.phrase, answer.phrases, answer.typed, times * 3 / 10, times, answer.mistake)
            }
            answer
        }
        5 -> {
            val client = t as ChasterClient
            ChasterApi(client.api.http)
        }
        6 -> {
            val console = t as CreatorConsole
            MarketRepository(console.api, console.store, AppGraph.profileRepository)
        }
        7 -> (t as CensorWindows.Slot).shift
        8 -> (t as EngineRuntime).colourProbes.value as List<*>
        9 -> (t as StateFlow<*>).value as Boolean
        // Negates the same read as branch 9; a value that is not Boolean fails the cast.
        10 -> !((t as StateFlow<*>).value as Boolean)
        11 -> (t as ToyService).getSystemService(NotificationManager::class.java)
        12 -> {
            val continuation = (t as SnackbarHostState.SnackbarDataImpl).continuation
            // Resuming a finished continuation throws, so a snackbar already dismissed or answered
            // is skipped.
            if (continuation.isActive) {
                continuation.resume(SnackbarResult.ActionPerformed)
            }
            Unit
        }
        13 -> t as DetectionFrame
        14 -> {
            val ruleId = (t as FiredEntry).ruleId
            // With no runtime set the safe call does nothing, so stopping is a no-op rather than
            // an error.
            EngineGateway.runtime?.stopRule(ruleId)
            Unit
        }
        15 -> {
            (t as HomeViewModel).viewModelScope.launch(block = DropAppDropApp27Lambda(2, null, 4))
            Unit
        }
        16 -> {
            val list = t as MutableList<*>
            // Drops the last element; an empty list is left unchanged instead of throwing.
            if (list.isNotEmpty()) {
                list.removeAt(list.lastIndex)
            }
            Unit
        }
        17 -> {
            // Clears both the banner and its preview and sets the removal flag together, so none
            // of the three is left out of step with the others.
            val form = t as ShareForm
            form.banner = null
            form.bannerPreview = null
            form.removeBanner = true
            Unit
        }
        18 -> (t as ArrayList<*>).size
        19 -> {
            val model = t as ProfilesViewModel
            MarketRepository(AppGraph.dropApi, AppGraph.onlineStore, model.repo)
        }
        20 -> {
            (t as SettingsViewModel).update(BackdropLambda0(18))
            Unit
        }
        // Runs the captured function and discards its result.
        21 -> {
            (t as () -> Any?)()
            Unit
        }
        22 -> {
            FrostSans.styles = t as SansStyles
            Unit
        }
        23 -> (t as Array<*>).iterator()
        24 -> (t as Iterable<*>).iterator()
        // Returns the target itself, checked only by the cast.
        25 -> t as ViewParent
        else -> {
            // Any selector outside 0 to 25 falls through here and expects a descriptor.
            val impl = t as SerialDescriptorImpl
            impl.hashCodeImpl(impl.typeParametersDescriptors)
        }
    }
}
