package com.ixlaren.drop.ui;

/** Resume consent state: whether consent was asked and whether the prompt is open. */
public final class ResumeConsent {
    public boolean asked;
    public boolean open;

    public ResumeConsent(boolean asked, boolean open) {
        this.asked = asked;
        this.open = open;
    }

    /**
     * Starts with consent not asked and the prompt closed.
     */
    public ResumeConsent() {
        this(false, false);
    }
}
