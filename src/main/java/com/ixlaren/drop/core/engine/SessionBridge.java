package com.ixlaren.drop.core.engine;

import com.ixlaren.drop.core.model.Session;

/**
 * The engine's verdicts on the session.
 */
public interface SessionBridge {
    boolean isLocked(Session session, long nowMs);

    /** The session turned off; throws DropFfiException.Locked while a lock holds. */
    Session stop(Session session, long nowMs);
}
