package com.ixlaren.drop.ui.settings.integrations

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.integrations.ChasterLockConfig
import com.ixlaren.drop.integrations.OpenShockClient
import com.ixlaren.drop.integrations.PuppyClicker
import com.ixlaren.drop.integrations.OpenShockClient.Shocker
import com.ixlaren.drop.online.OnlineStore.OnlineState
import com.ixlaren.drop.online.control.ControlSettingsPatch
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Integration connection state — OpenShock, online account, toys, Chaster and PuppyClicker. */
class IntegrationsViewModel : ViewModel() {
    val settings: SettingsRepository = AppGraph.settingsRepository
    val profiles: ProfileRepositoryImpl = AppGraph.profileRepository
    // OpenShock integration — null if not loaded.
    val openShock: OpenShockClient? = AppGraph.outputIntegrations.filterIsInstance<OpenShockClient>().firstOrNull()

    fun getKeys() = AppGraph.apiKeys

    // The account over the API and the session store: the app's one account manager.
    val accountSettings = AppGraph.accountManager

    // Online account (read-only).
    val account: StateFlow<OnlineState> = AppGraph.onlineStore.state.stateIn(viewModelScope, SharingStarted.Eagerly, OnlineState())

    // Shockers of the OpenShock integration; an empty list when it isn't loaded.
    val shockers: Flow<List<Shocker>> =
        openShock?.shockers ?: MutableStateFlow(emptyList())
    /**
     * Writable from outside the view model; observers should use the read-only refreshingShockers.
     */
    val _refreshingShockers = MutableStateFlow(false)
    val refreshingShockers: StateFlow<Boolean> = _refreshingShockers.asStateFlow()
    /**
     * Shows the default Profile value until the repository emits. Eagerly starts collecting when
     * the view model is created.
     */
    val reappearGapMs: StateFlow<Long> = profiles.profile.map { it.reappearGapMs }
        .stateIn(viewModelScope, SharingStarted.Eagerly, Profile().reappearGapMs)
    val toys = AppGraph.toys.state

    val chaster = AppGraph.chaster.state
    /**
     * The settings screen writes this directly, clearing it before each sign-in and connect.
     */
    val _chasterNotice = MutableStateFlow<String?>(null)
    val chasterNotice: StateFlow<String?> = _chasterNotice.asStateFlow()

    val puppyStream = PuppyClicker.client.state
    val _puppyNotice = MutableStateFlow<String?>(null)
    val puppyNotice: StateFlow<String?> = _puppyNotice.asStateFlow()

    /** Fetches the OpenShock shockers again, flagging the refresh while it runs. */
    fun refreshShockers() {
        val client = openShock ?: return
        viewModelScope.launch {
            _refreshingShockers.value = true
            try { client.refresh() } finally { _refreshingShockers.value = false }
        }
    }

    /** Fetches the shockers and the Chaster lock again (the screen resumed), flagging [busy] meanwhile. */
    fun refresh(busy: MutableState<Boolean>) {
        viewModelScope.launch {
            busy.value = true
            try { openShock?.refresh(); AppGraph.chaster.refresh() } finally { busy.value = false }
        }
    }

    /** The re-trigger gap is a profile field, so it goes to the active profile. */
    suspend fun setReappearGapMs(ms: Long) {
        profiles.save(profiles.current().copy(reappearGapMs = ms))
    }

    /** Counts the toys page as shown while it is started, so the toy poll runs at page rate. */
    fun toysPageShown(shown: Boolean) {
        AppGraph.toys.pages.update { it + if (shown) 1 else -1 }
        AppGraph.toys.nudge()
    }

    /** Saves the PuppyClicker access level with the control settings; a refusal shows as the page's notice. */
    fun setPuppyclickerLevel(level: String) {
        viewModelScope.launch {
            _puppyNotice.value = AppGraph.accountManager.controlRepository.saveSettings(ControlSettingsPatch(puppyclickerLevel = level))
        }
    }

    /** Stores the friend page's integration filter. */
    fun setIntegrationFilter(filter: String) {
        viewModelScope.launch { AppGraph.settingsRepository.update { it.copy(integrationFilter = filter) } }
    }

    fun setPuppyclickerKey(key: String) {
        viewModelScope.launch { AppGraph.settingsRepository.update { it.copy(puppyclickerKey = key) } }
    }

    /** Turns the Chaster lock's hold on the session on or off; polls again under the new setting. */
    fun setChasterSyncLock(on: Boolean) {
        viewModelScope.launch { AppGraph.settingsRepository.update { it.copy(chasterSyncLock = on) }; AppGraph.chaster.reconfigured() }
    }

    /** Follows one Chaster lock by [id] (blank: any active lock); earlier polls no longer count. */
    fun setChasterLockId(id: String) {
        viewModelScope.launch { AppGraph.settingsRepository.update { it.copy(chasterLockId = id.trim()) }; AppGraph.chaster.reconfigured() }
    }

    /** Applies [update] to the Chaster lock config. */
    fun updateChasterLock(update: (ChasterLockConfig) -> ChasterLockConfig) {
        // reconfigured() always runs before the update, on every lock setting change made from the
        // screen.
        val c = AppGraph.chaster; c.reconfigured()
        c.updateLockConfig(update)
    }
}

// Moved from ui/rules/editor/StepLookKtLambda3.kt, which comes into the build without this class.
/** Observes the owner's lifecycle for the integrations screen while the effect is active. */
internal fun integrationsLifecycleEffect(
    owner: LifecycleOwner,
    model: IntegrationsViewModel,
    state: MutableState<Boolean>,
): DisposableEffectScope.() -> DisposableEffectResult = {
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_RESUME) model.refresh(state)
    }
    owner.lifecycle.addObserver(observer)
    onDispose { owner.lifecycle.removeObserver(observer) }
}
