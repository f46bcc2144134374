package com.ixlaren.drop.integrations.chaster

/** The possible answers to a request for a Chaster access token. */
sealed interface BackendToken {

    /**
     * Only this case carries a token that can authorize Chaster calls.
     */
    data class Linked(val accessToken: String, val expiresAtMs: Long) : BackendToken

    data object NotLinked : BackendToken

    data object SessionExpired : BackendToken

    data object SignedOut : BackendToken

    data object Unreachable : BackendToken
}
