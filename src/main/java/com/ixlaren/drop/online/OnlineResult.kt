package com.ixlaren.drop.online

/**
 * Result of an online call: either [Ok] with a value or [Err] with a typed failure.
 */
sealed class OnlineResult<out T> {
    /** A successful call with a decoded value. */
    data class Ok<T>(val value: T) : OnlineResult<T>()

    /**
     * A failed call. [code] is the server's error code when the body carried one;
     * [retryAfter] is the optional cooldown before retrying.
     */
    data class Err(val status: Int, val code: String?, val message: String, val retryAfter: Int?) : OnlineResult<Nothing>()
}
