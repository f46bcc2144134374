package com.ixlaren.drop.ui.effects

import androidx.lifecycle.ViewModel
import com.ixlaren.drop.core.model.DropEffectFile
import androidx.lifecycle.viewModelScope

import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.EffectLibrary
import com.ixlaren.drop.data.EffectLibraryImpl

import android.net.Uri
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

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

    /** Shows each message as it comes, for as long as the caller's scope lives. */
    suspend fun run(show: (String) -> Unit) {
        messages.collect { show(it) }
    }

    /** Imports an effect file picked by the user into the library. */
    fun importFile(uri: Uri) {
        viewModelScope.launch {
            (library as EffectLibraryImpl).import(uri).fold(
                { _messages.emit("imported ${it.name}") },
                { _messages.emit("couldn't import: ${it.message}") },
            )
        }
    }

    /** Saves an effect file from the editor into the library. */
    fun save(file: DropEffectFile) {
        viewModelScope.launch { (library as EffectLibraryImpl).save(file) }
    }

    /** Deletes a user effect's file; a built-in refuses and says so. */
    fun deleteRequest(name: String) {
        viewModelScope.launch {
            runCatching { (library as EffectLibraryImpl).delete(name) }.fold(
                { _messages.emit("deleted $name") },
                { _messages.emit(it.message ?: "couldn't delete $name") },
            )
        }
    }
}
