package com.ixlaren.drop.ui

import android.app.Application
import android.content.Intent
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.engine.SessionBridge
import com.ixlaren.drop.service.DropService
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import com.ixlaren.drop.data.SessionRepositoryImpl

/** UI-лейер над [AppGraph]: уровни профиля, настройки и заголовок активного профиля наружу. */
class MainViewModel(app: Application) : AndroidViewModel(app) {
    val sessionBridge: SessionBridge = AppGraph.sessionBridge
    val sessionStore: SessionRepositoryImpl = AppGraph.sessionStore

    val levels = AppGraph.profileRepository.profile
        .map { it.levels }
        .stateIn(viewModelScope, SharingStarted.Eagerly, emptyList())

    val settings = AppGraph.settingsRepository.settings
        .stateIn(viewModelScope, SharingStarted.Eagerly, Settings())

    /** Title активного профиля; "Profile", если активный профиль не найден. */
    val activeProfileTitle = combine(
        AppGraph.profileRepository.activeProfileId,
        AppGraph.profileRepository.profilesMeta,
    ) { id, list -> activeProfileName(id, list) }
        .stateIn(viewModelScope, SharingStarted.Eagerly, "Profile")

    /**
     * With no collector, emitted messages are dropped. With a slow collector, emit suspends once 8
     * messages are waiting.
     */
    private val _snackbars = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val snackbars: SharedFlow<String> = _snackbars

    val resumeConsent = ResumeConsent()

    /**
     * Ручной выбор уровня из списка Levels. Под активным Lock смена разрешена только по правилу
     * lockLevelSwitch профиля, иначе — снэкбар.
     */
    fun selectLevel(targetIndex: Int) {
        // Reads the service state once at launch, so the delta below is computed against the level
        // seen at this moment.
        viewModelScope.launch {
            val svc = DropService.state.value
            val current = svc.currentLevel
            // Selecting the current level sends nothing, because a zero delta would be a no-op.
            if (targetIndex == current) return@launch
            val now = System.currentTimeMillis()
            val signed = svc.session
            // The lock applies only to an enabled session, checked against the current wall-clock
            // time.
            val locked = signed.enabled && sessionBridge.isLocked(signed, now)
            if (locked) {
                val profile = AppGraph.profileRepository.current()
                val deepenOnly = profile.lockLevelSwitch == "deepen_only" &&
                    targetIndex > current
                // If the current index is outside the list, it counts as having no exclusive rule.
                val exclusive = profile.levels.getOrNull(current)
                    ?.rules.orEmpty().any { it.enabled && it.exclusive }
                val free = profile.lockLevelSwitch == "free_control"
                // Under lock, a switch passes only with "free_control", or with "deepen_only"
                // toward a higher index when the current level has no enabled exclusive rule. For
                // example, going from 1 to 3 with no such rule passes.
                if (!free && (!deepenOnly || exclusive)) {
                    _snackbars.emit("Locked · the level can't be changed")
                    return@launch
                }
            }
            val application = getApplication<Application>()
            // Sends a relative delta, not an index. For example, going from 2 to 0 sends -2.
            application.startService(
                Intent(application, DropService::class.java)
                    .setAction("com.ixlaren.drop.action.LEVEL_DELTA")
                    .putExtra("level_delta", targetIndex - current),
            )
        }
    }
}
