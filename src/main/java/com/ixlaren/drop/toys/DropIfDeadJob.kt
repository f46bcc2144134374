package com.ixlaren.drop.toys

/** Shuts down the engine's hub, ignoring any failure. */
internal class DropIfDeadJob(private val e: FfiToyEngine) {
    /**
     * Catching Throwable keeps a failed shutdown from reaching the caller.
     */
    fun run() { try { e.hub.shutdown() } catch (_: Throwable) {} }
}
