/*
 * Turns each upstream flow value into the shape a downstream consumer needs. Each instance casts
 * the incoming value to the type its classId expects. It then emits a projection of that value,
 * passes the value on unchanged after a test, or drops it. The instance keeps no state beyond the
 * wrapped collector and classId, so one class can serve many separate operators. A non-null value
 * whose class does not match the branch's cast throws in emit instead of being passed on.
 */
package com.ixlaren.drop.ui

import androidx.datastore.core.Data
import androidx.datastore.core.Final
import androidx.datastore.core.ReadException
import androidx.datastore.core.State
import androidx.datastore.core.UnInitialized
import androidx.datastore.preferences.core.MutablePreferences
import androidx.startup.StartupException
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.engine.EngineEvent
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.core.service.ServiceState
import com.ixlaren.drop.data.EffectLibraryImpl
import com.ixlaren.drop.data.ProfileRepositoryImpl
import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.online.OnlineStore
import com.ixlaren.drop.online.PuppyClickerMirror
import com.ixlaren.drop.online.RemoteClient
import com.ixlaren.drop.online.control.ControlViewers
import kotlinx.coroutines.flow.FlowCollector

// Downstream collector shared by several flow transformations; classId selects the
// mapping or filter applied to each value before it is passed on to collector.
class MainViewModelMapCollector (
    val collector: FlowCollector<Any?>,
    val classId: Int
) : FlowCollector<Any?> {

    /**
     * The extra middle argument is accepted and discarded, so this behaves exactly like the
     * two-argument form.
     */
    constructor(collector: FlowCollector<Any?>, unused: Any?, classId: Int) : this(collector, classId)

    override suspend fun emit(value: Any?) {
        // Branches 0 to 28 are explicit. Every other classId, negative ones included, falls to the
        // last branch and expects an OnlineStore.OnlineState.
        when (this.classId) {
            0 -> {
                this.collector.emit(((value as Profile).levels))
            }
            1 -> {
                // Unwraps a DataStore State so downstream only sees read data. Only Data yields a
                // value. A ReadException rethrows its stored failure, Final and UnInitialized
                // raise IllegalStateException, and any other State raises StartupException.
                val result = when (val state = (value as State<*>)) {
                    is ReadException<*> -> throw state.readException
                    is Data<*> -> state.value
                    is Final<*>, is UnInitialized -> throw IllegalStateException("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    else -> throw (StartupException())
                }
                this.collector.emit(result)
            }
            2 -> {
                val userFlat = (value as List<EffectLibraryImpl.UserEffect>)
                // user effects that replace a late built-in hide the built-in of the same name
                val overridden = userFlat.map { it.effect.name }
                        .filter { it in EffectLibraryImpl.LATE_BUILT_INS }
                        .toSet()
                // Built-ins come first, followed by user effects in their incoming order. A user
                // effect named X removes built-ins named X only when X is in LATE_BUILT_INS. A
                // user effect sharing a name not in that set leaves both entries in the list.
                val final = EffectLibraryImpl.BUILT_INS.filter { it.name !in overridden } +
                        userFlat.map { it.effect }
                this.collector.emit((final))
            }
            3 -> {
                // Cases 3, 4 and 8 all go through active(). Cases 3 and 8 pick one field from its
                // result, and case 4 passes the result whole.
                this.collector.emit(((value as ProfileRepositoryImpl.Store).active().profile))
            }
            4 -> {
                this.collector.emit(((value as ProfileRepositoryImpl.Store).active()))
            }
            5 -> {
                // Produces one meta entry per bundle, in bundle order. An empty bundles list still
                // emits an empty list.
                val bundles = (value as ProfileRepositoryImpl.Store).bundles
                this.collector.emit((bundles.map { it.meta }))
            }
            6 -> {
                this.collector.emit(((value as ProfileRepositoryImpl.Store).unreadable))
            }
            7 -> {
                this.collector.emit(((value as ProfileRepositoryImpl.Store).activeId))
            }
            8 -> {
                this.collector.emit(((value as ProfileRepositoryImpl.Store).active().effectOverrides))
            }
            9 -> {
                // The mapping from raw preferences to Settings is left entirely to
                // SettingsRepositoryImpl.toSettings.
                this.collector.emit((SettingsRepositoryImpl.toSettings(value as MutablePreferences)))
            }
            10 -> {
                // Surrounding whitespace is stripped, so a key made only of spaces arrives as an
                // empty string.
                this.collector.emit((((value as SettingsRepository.Settings).puppyclickerKey).trim().toString()))
            }
            11 -> {
                // This is true only for the Online state, and every other RemoteState maps to
                // false.
                this.collector.emit(((value as RemoteClient.RemoteState) == RemoteClient.RemoteState.Online))
            }
            12 -> {
                this.collector.emit(((value as OnlineStore.OnlineState).token))
            }
            13 -> {
                val preferences = value as MutablePreferences
                // An absent key reads as false.
                this.collector.emit((preferences[OnlineStore.KEY_PAUSE_POWER_OFF] ?: false))
            }
            14 -> {
                val preferences = (value as MutablePreferences)
                // Rebuilds the state with a default for each missing key. Text fields become empty
                // strings, creator broadcasts becomes true and the other flags become false. The
                // level is whatever levelOf returns for the stored value or null, and the avatar
                // URL stays null when absent.
                val onlineState = OnlineStore.OnlineState(
                        preferences[OnlineStore.KEY_TOKEN] ?: "",
                        preferences[OnlineStore.KEY_CLIENT_ID] ?: "",
                        preferences[OnlineStore.KEY_EMAIL] ?: "",
                        preferences[OnlineStore.KEY_CREATOR_BROADCASTS] ?: true,
                        preferences[OnlineStore.KEY_PUPPYCLICKER] ?: false,
                        PuppyClickerMirror.Companion
                                .levelOf(preferences[OnlineStore.KEY_PUPPYCLICKER_LEVEL]),
                        // a stored pause time of zero or less means no pause
                        preferences[OnlineStore.KEY_CONTROL_PAUSED_UNTIL]?.takeIf { it > 0L },
                        preferences[OnlineStore.KEY_PUPPYCLICKER_LINKED] ?: false,
                        preferences[OnlineStore.KEY_PUPPYCLICKER_NAME] ?: "",
                        preferences[OnlineStore.KEY_PREMIUM] ?: false,
                        preferences[OnlineStore.KEY_USERNAME] ?: "",
                        preferences[OnlineStore.KEY_VERIFIED] ?: false,
                        preferences[OnlineStore.KEY_AVATAR_URL]
                )
                this.collector.emit((onlineState))
            }
            15 -> {
                // Only the token and client ID are carried into the config.
                this.collector.emit((RemoteClient.Cfg((value as OnlineStore.OnlineState).token, (value).clientId)))
            }
            16 -> {
                this.collector.emit(((value as Session).enabled))
            }
            17 -> {
                // Empty strings are dropped, so downstream sees no emission rather than an empty
                // value. A string of spaces still passes.
                if ((value as String).length > 0) {
                    this.collector.emit((value))
                }
            }
            18 -> {
                this.collector.emit(((value as OnlineStore.OnlineState).token))
            }
            19 -> {
                // Emits whether the list has at least one element: [] gives false and [x] gives
                // true. Every upstream value produces an emission.
                this.collector.emit((!(value as List<*>).isEmpty()))
            }
            20 -> {
                this.collector.emit((!(value as List<*>).isEmpty()))
            }
            21 -> {
                // Cases 21 and 22 split frames by selfForeground. A frame goes on unchanged in
                // case 21 only when the flag is true, and in case 22 only when it is false.
                if (((value as DetectionFrame).selfForeground)) {
                    this.collector.emit((value))
                }
            }
            22 -> {
                if (!(value as DetectionFrame).selfForeground) {
                    this.collector.emit((value))
                }
            }
            23 -> {
                // The incoming value is ignored, and each upstream emission becomes one
                // NsfwPassEnd event.
                this.collector.emit(EngineEvent.NsfwPassEnd)
            }
            24 -> {
                this.collector.emit(((value as ControlViewers).viewers))
            }
            25 -> {
                this.collector.emit((((value as SettingsRepository.Settings).nsfwClearAfterMisses)))
            }
            26 -> {
                this.collector.emit(((value as ServiceState).running))
            }
            27 -> {
                val settings = (value as SettingsRepository.Settings)
                // True only when the flag is on and the token holds non-whitespace text. An
                // enabled flag with an empty or blank token gives false.
                this.collector.emit((settings.openShockEnabled && settings.openShockToken.isNotBlank()))
            }
            28 -> {
                this.collector.emit(((value as OnlineStore.OnlineState).signedIn))
            }
            else -> {
                this.collector.emit(((value as OnlineStore.OnlineState).email))
            }
        }
    }
}
