package com.ixlaren.drop.core.engine;

/**
 * Marker type with no members.
 */
public interface SessionBridge {
}
