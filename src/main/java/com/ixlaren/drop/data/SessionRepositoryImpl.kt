package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.Session
import kotlinx.coroutines.flow.Flow

/** The session store: the JSON file store holding the [Session] and its value flow. */
class SessionRepositoryImpl {
    /** The file store of the session. */
    lateinit var fileStore: JsonFileStore<Session>

    /** The file store's value flow. */
    lateinit var values: Flow<Session>

    suspend fun current(): Session = fileStore.current()

    suspend fun update(transform: (Session) -> Session): Session = fileStore.update(transform)
}
