package com.ixlaren.drop.ui.market

/** Runs [action] only while [submission] is not busy. */
class BusyGuardedAction(private val submission: MarketSubmission, private val action: () -> Unit) : () -> Unit {

    public override fun invoke() {
        // Taps while the submission is busy are dropped, not queued.
        if (!submission.busy) {
            action()
        }
    }
}
