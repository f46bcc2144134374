package com.ixlaren.drop.ui.online;

public final class TurnstileDelivery {

    /**
     * Starts false, and nothing in this class ever sets it.
     */
    public boolean finished;

}
