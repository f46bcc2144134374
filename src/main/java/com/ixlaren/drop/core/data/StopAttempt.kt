package com.ixlaren.drop.core.data

import com.ixlaren.drop.core.model.Session

/** A stop attempt: the live session it observed and the attempt's result. */
data class StopAttempt(
    val seen: Session,
    val result: Result<Unit>,
)
