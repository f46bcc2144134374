package com.ixlaren.drop.ui.online;

public final class TurnstileDelivery {

    /**
     * Starts false, and nothing in this class ever sets it.
     */
    public boolean finished;

    /** Hands the challenge's token to the sign-in screen while the challenge is still open. */
    public void deliver(String token, kotlin.jvm.functions.Function1<String, kotlin.Unit> onToken) {
        if (!finished) {
            onToken.invoke(token);
        }
    }

}
