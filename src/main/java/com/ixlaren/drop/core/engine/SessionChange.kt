package com.ixlaren.drop.core.engine

/** What a tick of the session's clock changed. */
enum class SessionChange { AutoOffFired, LockExpired }
