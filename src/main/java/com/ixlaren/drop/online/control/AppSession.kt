package com.ixlaren.drop.online.control

import java.util.UUID

/** The app-wide session id, created lazily on first use. */
object AppSession {
    /**
     * The lazy is synchronized, so threads racing on first read all get the same id.
     */
    val id: String by lazy { UUID.randomUUID().toString() }
}
