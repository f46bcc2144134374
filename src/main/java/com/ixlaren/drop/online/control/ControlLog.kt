package com.ixlaren.drop.online.control

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * 30 days = 2,592,000,000 ms.
 */
private const val LOG_WINDOW_MS = 30L * 24 * 60 * 60 * 1000   // the 30-day ledger window
private const val LOG_CAP = 500                                // the 500-entry cap

/** The Control section's ledger: command log entries, newest 30 days / 500 entries, persisted
 *  to a JSON file in the background and read back at launch. */
class ControlLog(
    private val file: java.io.File?,
    private val scope: CoroutineScope,
    private val nowMs: () -> Long = { System.currentTimeMillis() },
) {
    private val _entries = MutableStateFlow<List<ControlLogEntry>>(emptyList())
    val entries: StateFlow<List<ControlLogEntry>> = _entries.asStateFlow()

    private var writer: Job? = null

    // The load of the ledger file; a writer waits for it, so the file is not written over first.
    private val loading: Job

    init {
        loading = scope.launch(Dispatchers.IO) {
            val f = file ?: return@launch
            if (!f.exists()) return@launch
            // A malformed file loads as an empty ledger.
            val loaded = runCatching {
                JSON.decodeFromString(LIST, f.readText())
            }.getOrDefault(emptyList())
            // Trim only; the file is not rewritten on load.
            _entries.update { trim(nowMs(), loaded + it) }
        }
    }

    /** Append one entry; the write is deferred and single-flight. */
    fun push(entry: ControlLogEntry) {
        _entries.update { trim(nowMs(), it + entry) }
        // Check and launch under one lock, so concurrent pushes start at most one writer.
        synchronized(this) {
            if (file == null || writer?.isActive == true) return
            // The writer reads entries.value when it runs, so pushes made before that are written
            // too.
            writer = scope.launch(Dispatchers.IO) {
                loading.join()
                while (true) {
                    val snapshot = entries.value
                    file.atomicWrite(JSON.encodeToString(LIST, snapshot))
                    synchronized(this@ControlLog) {
                        if (entries.value === snapshot) {
                            writer = null
                            return@launch
                        }
                    }
                }
            }
        }
    }

    private companion object {
        /** Writes [text] beside the file, then moves it over, so a reader never sees half a file. */
        fun File.atomicWrite(text: String) {
            val tmp = File(path + ".tmp")
            tmp.writeText(text)
            if (!tmp.renameTo(this)) {
                writeText(text)
                tmp.delete()
            }
        }

        val JSON = Json { ignoreUnknownKeys = true }
        val LIST = ListSerializer(ControlLogEntry.serializer())

        /** The retention-window + cap trim, oldest-first out. */
        fun trim(nowMs: Long, entries: List<ControlLogEntry>): List<ControlLogEntry> {
            // An age exactly at the window is kept, and so is a negative one from a future ts.
            val fresh = entries.filter { nowMs - it.ts <= LOG_WINDOW_MS }
            // push appends, so dropping from the front sheds the oldest.
            return if (fresh.size <= LOG_CAP) fresh else fresh.subList(fresh.size - LOG_CAP, fresh.size)
        }
    }
}
