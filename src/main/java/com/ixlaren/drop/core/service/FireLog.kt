package com.ixlaren.drop.core.service

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update

/** The rules fired in this process, newest first, with who fired them. */
object FireLog {
    sealed interface Source {
        data object Local : Source
        data class Friend(val name: String) : Source
        data class Creator(val name: String) : Source
    }

    data class Fired(val ruleId: String, val name: String?, val source: Source, val atUnixMs: Long)

    private val _entries = MutableStateFlow<List<Fired>>(emptyList())
    val entries: StateFlow<List<Fired>> = _entries

    fun record(ruleId: String, name: String?, source: Source) {
        val fired = Fired(ruleId, name, source, System.currentTimeMillis())
        _entries.update { (listOf(fired) + it).take(50) }
    }
}
