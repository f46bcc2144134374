/*
 * Runs one of many no-argument UI actions, picked by the integer classId given at construction,
 * against the receiver held by FunctionReferenceImpl. HomeScreenComposition builds an instance,
 * remembers it across recompositions and passes it on as a () -> Unit click handler. Each branch
 * casts receiver to the type it expects, so a classId paired with a receiver of another type
 * throws ClassCastException when invoked. Some branches call the receiver directly, some launch a
 * coroutine block in a view model or repository scope, and some send service intents or emit debug
 * engine events.
 */
package com.ixlaren.drop.ui.home

import android.content.Intent
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.capture.DebugDetectionBus
import com.ixlaren.drop.capture.nsfw.NsfwModel
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.market.NsfwFitNotices
import com.ixlaren.drop.online.control.ControlTargetBlock
import com.ixlaren.drop.service.DropService
import com.ixlaren.drop.toys.ToyReachOnlineBlock
import com.ixlaren.drop.ui.DropAppActions
import com.ixlaren.drop.ui.FourthSlot
import com.ixlaren.drop.ui.Overlay
import com.ixlaren.drop.ui.control.ControlViewModel
import com.ixlaren.drop.ui.control.ControlViewModelUnpauseBlock
import com.ixlaren.drop.ui.control.DiscordViewModel
import com.ixlaren.drop.ui.control.DiscordViewModelAddBotBlock
import com.ixlaren.drop.ui.control.toys.ToysViewModel
import com.ixlaren.drop.ui.friends.CreatorSyncTabCallback
import com.ixlaren.drop.ui.friends.FriendsViewModel
import com.ixlaren.drop.ui.market.MarketPublishVerification
import com.ixlaren.drop.ui.market.MarketVerificationResult
import com.ixlaren.drop.ui.market.MarketViewModel
import com.ixlaren.drop.ui.market.MarketViewModelBlock
import com.ixlaren.drop.ui.profiles.ProfilesViewModel
import com.ixlaren.drop.ui.settings.SettingsViewModel
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlinx.coroutines.launch

/**
 * Bound function reference without arguments; [classId] selects which
 * receiver method runs.
 */
class HomeScreenAction(
    arity: Int,
    receiver: Any?,
    owner: Class<*>,
    name: String,
    signature: String,
    flags: Int,
    extraFlags: Int,
    private val classId: Int,
) : FunctionReferenceImpl(arity, receiver, owner, name, signature, flags, extraFlags), () -> Unit {

    /**
     * Binds the given DropAppActions with classId 9, so invoking sets its overlay to
     * Overlay.Profiles.
     */
    constructor(actions: DropAppActions) :
        this(0, actions, DropAppActions::class.java, "openProfiles", "openProfiles()V", 0, 0, 9)

    /**
     * Binds a HomeViewModel with classId 0, whose branch launches a coroutine block in that
     * model's viewModelScope.
     */
    constructor(model: HomeViewModel) :
        this(0, model, HomeViewModel::class.java, "downloadNsfwModel", "downloadNsfwModel()V", 0, 0, 0)

    /**
     * Binds a MarketPublishVerification with classId 22, which completes any pending verification
     * as Cancelled.
     */
    constructor(verification: MarketPublishVerification) :
        this(0, verification, MarketPublishVerification::class.java, "cancel", "cancel()V", 0, 0, 22)

    /**
     * Any classId above 28 falls to the else branch, which needs a SettingsViewModel receiver.
     */
    override fun invoke() {
        when (classId) {
            0 -> {
                val model = receiver as HomeViewModel
                model.viewModelScope.launch(block = ControlTargetBlock(2, null, 9))
            }
            1 -> (receiver as DiscordViewModel).refresh()
            2 -> {
                val model = receiver as DiscordViewModel
                model.viewModelScope.launch(block = DiscordViewModelAddBotBlock(model, null, 3))
            }
            3 -> {
                val model = receiver as DiscordViewModel
                model.viewModelScope.launch(block = DiscordViewModelAddBotBlock(model, null, 0))
            }
            4 -> {
                val model = receiver as ControlViewModel
                // Hands the unpause block to the control model's run method instead of launching
                // it here.
                model.run(ControlViewModelUnpauseBlock(model, null, 0))
            }
            5 -> (receiver as ToysViewModel).toys.stopOwn()
            6 -> (receiver as DropAppActions).openAccount()
            7 -> {
                val model = receiver as FriendsViewModel
                // The block gets the repository and a callback built from the view model, and it
                // runs in repo.scope rather than in viewModelScope.
                val repo = model.repo
                val callback = CreatorSyncTabCallback(model, 1)
                repo.scope.launch(block = ToyReachOnlineBlock(repo, callback, null, 9))
            }
            8 -> {
                val context = (receiver as DropAppActions).context
                // Sends an explicit intent with the STOP_ALL_EFFECTS action to DropService.
                context.startService(
                    Intent(context, DropService::class.java)
                        .setAction("com.ixlaren.drop.action.STOP_ALL_EFFECTS")
                )
            }
            9 -> (receiver as DropAppActions).overlay = Overlay.Profiles
            10 -> (receiver as DropAppActions).resumeSetup()
            11 -> (receiver as DropAppActions).askCapture()
            12 -> {
                val actions = receiver as DropAppActions
                val slot = FourthSlot
                // Shows the lock sheet by setting the flag on the actions holder.
                actions.lockSheet = true
            }
            13 -> (receiver as DropAppActions).resumeSetup()
            14 -> (receiver as MarketViewModel).relaunchBrowse()
            15 -> (receiver as MarketViewModel).clearFilters()
            16 -> {
                val model = receiver as MarketViewModel
                // The cast expects the browse state to hold a BrowseUi at this point; any other
                // state type throws here.
                val browse = model._browse.value as MarketViewModel.BrowseUi
                // Loads the next page only when more exist and none is loading.
                if (browse.hasMore && !browse.loading) {
                    // For example, once page 1 has loaded with hasMore true and loading false,
                    // this requests page 2.
                    model.relaunchBrowse(browse.page + 1)
                }
            }
            17 -> (receiver as MarketViewModel).clearFilters()
            18 -> (receiver as DropAppActions).openAccount()
            19 -> (receiver as DropAppActions).openAccount()
            20 -> (receiver as DropAppActions).openAccount()
            21 -> {
                val model = receiver as MarketViewModel
                val refreshing = model._refreshing
                // The flag is set before the launch, so a second tap during a refresh does nothing
                // until something sets _refreshing back to false.
                if (!refreshing.value) {
                    refreshing.value = true
                    model.viewModelScope.launch(block = MarketViewModelBlock(model, null, 5))
                }
            }
            22 -> {
                val pending = (receiver as MarketPublishVerification).pending
                // The safe call makes this do nothing when no verification is pending.
                pending?.complete(MarketVerificationResult.Cancelled)
            }
            23 -> (receiver as ProfilesViewModel)._importing.value = null
            // Clears the shared notice state directly and never reads the receiver.
            24 -> NsfwFitNotices._current.value = null
            25 -> (receiver as DropAppActions).resumeSetup()
            26 -> {
                val rect = (receiver as SettingsViewModel).centerRect()
                // Emits a synthetic detection with score 0.9, placed on the rectangle returned by
                // the settings model's centerRect.
                val seen = EngineEvent.NsfwSeen("exposed_breast", 0.9f, rect)
                // tryEmit does not suspend and its result is ignored, so an event that cannot be
                // delivered right away is dropped without notice.
                DebugDetectionBus._events.tryEmit(seen)
            }
            27 -> {
                val rate = EngineEvent.HeartRate()
                DebugDetectionBus._events.tryEmit(rate)
            }
            28 -> {
                val blink = EngineEvent.Blink
                DebugDetectionBus._events.tryEmit(blink)
            }
            else -> {
                val model = receiver as SettingsViewModel
                val value = model.selectedNsfwModel.value
                // Turns the stored preference into a model through NsfwModel.fromPref and
                // downloads that model by its id.
                model.downloadModel(NsfwModel.fromPref(value).id)
            }
        }
    }
}
