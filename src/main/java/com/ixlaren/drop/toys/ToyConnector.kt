package com.ixlaren.drop.toys

/**
 * How the toy engine is connected: off, the built-in engine, or an
 * Intiface server at [Intiface.url].
 */
sealed interface ToyConnector {
    data object Off : ToyConnector
    data object Builtin : ToyConnector
    /**
     * Only Intiface carries data; Off and Builtin are singletons.
     */
    data class Intiface(val url: String) : ToyConnector
}
