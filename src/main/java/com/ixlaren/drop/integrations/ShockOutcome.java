package com.ixlaren.drop.integrations;

/**
 * Implemented here by Fired, Gap (with a retry delay) and Unavailable.
 */
public interface ShockOutcome {
}
