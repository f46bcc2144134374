package com.ixlaren.drop.data

import java.io.File
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

// One JSON file = one StateFlow = one Mutex. The file is loaded lazily on first
// access; loading and every write happen under the mutex on the given dispatcher.
class JsonFileStore<T>(
    private val file: File,
    private val serializer: KSerializer<T>,
    private val dispatcher: CoroutineDispatcher,
    private val migrate: (T) -> T = { it },
    private val emptyValue: () -> T,
) {

    @Volatile
    private var state: MutableStateFlow<T>? = null
    private val mutex = Mutex()

    // Emits one snapshot and completes.
    val values: Flow<T> = flow { emit(current()) }

    suspend fun current(): T = stateFlow().value

    suspend fun update(transform: (T) -> T): T {
        // Resolved before locking, since stateFlow takes the same non-reentrant mutex.
        val flow = stateFlow()
        mutex.withLock {
            val next = transform(flow.value)
            // Values equal by equals() skip the disk write.
            if (next != flow.value) {
                withContext(dispatcher) {
                    // A failed write is swallowed, and the in-memory value stays as on disk.
                    runCatching {
                        file.parentFile?.mkdirs()
                        file.writeText(Json.encodeToString(serializer, next))
                        flow.value = next
                    }
                }
            }
            return flow.value
        }
    }

    private suspend fun stateFlow(): MutableStateFlow<T> {
        state?.let { return it }
        mutex.withLock {
            // Rechecked under the lock so concurrent first callers load only once.
            state?.let { return it }
            val loaded = withContext(dispatcher) {
                // A missing or unreadable file, or a throwing migrate, yields emptyValue(). An
                // unreadable file is kept aside as .bad, so the next write doesn't destroy it.
                runCatching { migrate(Json.decodeFromString(serializer, file.readText())) }
                    .getOrElse { if (file.exists()) file.renameTo(File(file.path + ".bad")); emptyValue() }
            }
            return MutableStateFlow(loaded).also { state = it }
        }
    }
}
