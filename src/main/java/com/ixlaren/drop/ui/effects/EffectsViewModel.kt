package com.ixlaren.drop.ui.effects

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.EffectLibrary
import com.ixlaren.drop.data.EffectLibraryImpl

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class EffectsViewModel : ViewModel() {
    val library: EffectLibrary = AppGraph.effectLibrary

    /**
     * Throws if AppGraph supplies another EffectLibrary. Collection starts eagerly, and emptyList
     * is shown until the first emission.
     */
    val effects = (library as EffectLibraryImpl).effects.stateIn(
        viewModelScope,
        SharingStarted.Eagerly,
        emptyList(),
    )

    /**
     * With no replay, messages emitted while nothing collects are lost.
     */
    val _messages = MutableSharedFlow<String>(extraBufferCapacity = 8)
    val messages: SharedFlow<String> = _messages
}
