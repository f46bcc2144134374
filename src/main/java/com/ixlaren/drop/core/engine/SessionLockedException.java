/*
 * Checked exception that carries a SessionDenied reason in a public field. Its message comes from
 * that reason before the field is assigned.
 */
package com.ixlaren.drop.core.engine;

import kotlin.NoWhenBranchMatchedException;

public final class SessionLockedException extends Exception {
    public final SessionDenied denied;

    /**
     * A null reason fails with NullPointerException inside messageFor, before the field is set.
     */
    public SessionLockedException(SessionDenied denied) {
        super(messageFor(denied));
        this.denied = denied;
    }

    /**
     * Only the two known variants get a message. Any other SessionDenied makes the constructor
     * throw NoWhenBranchMatchedException.
     */
    private static String messageFor(SessionDenied denied) {
        String message;
        if (denied.equals(SessionDenied.LockedUntilAutoOff.INSTANCE)) {
            message = "locked until the auto-off timer expires";
        } else {
            if (!(denied instanceof SessionDenied.LockedUntilTime)) {
                throw new NoWhenBranchMatchedException();
            }
            // The time is printed as raw milliseconds, so LockedUntilTime(1700000000000) gives
            // "locked until 1700000000000".
            message = "locked until " + ((SessionDenied.LockedUntilTime) denied).unixMs;
        }
        return message;
    }
}
