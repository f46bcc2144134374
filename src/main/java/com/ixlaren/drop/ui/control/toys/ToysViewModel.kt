/*
 * Gathers the toy controller's state, settings, socket state, known toys, the last-controlled
 * shocker and whether others may drive toys into flows for the toys screen, all taken from
 * AppGraph. Settings start eagerly in viewModelScope, so their value is readable from the start;
 * the own-toy pacer reads the pace from it on each move.
 */
package com.ixlaren.drop.ui.control.toys

import android.os.SystemClock
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.toys.ToyController
import com.ixlaren.drop.toys.ToyKind
import com.ixlaren.drop.toys.knownToys
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Everything the toys screen needs, gathered once from [AppGraph].
 */
class ToysViewModel : ViewModel() {

    val toys: ToyController = AppGraph.toys
    val state = toys.state
    val caps = toys.capsFlow

    val settings = AppGraph.settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, SettingsRepository.Settings())
    val socket = AppGraph.remoteClient.state
    val known = settings
        .map { it.knownToys }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())
    /**
     * Null when no shocker's id matches the saved last-control id; recomputed whenever settings or
     * the shocker list change.
     */
    val shocker = settings
        .combine(AppGraph.openShock.shockers) { s, sh ->
            sh.firstOrNull { it.id == s.lastControlShockerId }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    /**
     * False when the mirror is null.
     */
    val othersAllowed = AppGraph.accountManager.controlMirror.mirror
        .map { it?.anyToys() == true }
        .stateIn(viewModelScope, SharingStarted.Eagerly, false)

    val _scanTried = MutableStateFlow(false)
    val scanTried = _scanTried.asStateFlow()

    /** Sends to your own toys, paced per toy kind (see [OwnPacer]). */
    private val own = OwnPacer(viewModelScope, toys::setOwn, SystemClock::elapsedRealtime) { settings.value.ownPaceWaitMs }

    /**
     * Idle moves are sent at once; other moves are throttled per toy kind, using ownPaceWaitMs as
     * the gap.
     */
    fun setOwn(kind: ToyKind, level: Int, idle: Boolean) = own.move(kind, level, idle)

}
