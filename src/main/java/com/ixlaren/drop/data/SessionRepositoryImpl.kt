package com.ixlaren.drop.data

import com.ixlaren.drop.core.model.Session
import kotlinx.coroutines.flow.Flow

/**
 * The session store: the JSON file store holding the [Session] and its value flow. The field
 * names are the ones its callers already use.
 */
class SessionRepositoryImpl {
    /** The file store of the session. */
    lateinit var networkRequest: JsonFileStore<Session>

    /** The file store's value flow. */
    lateinit var cacheResponse: Flow<Session>

    suspend fun current(): Session = networkRequest.current()

    suspend fun update(transform: (Session) -> Session): Session = networkRequest.update(transform)
}
