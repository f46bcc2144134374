/*
 * Loading this class sets a static int to zero and creates a MutableStateFlow holding a new
 * PurchaseState.
 */
package com.ixlaren.drop.billing;

import kotlinx.coroutines.flow.StateFlowKt;

public abstract class StoreBilling {
    public static final int $r8$clinit;

    static {
        $r8$clinit = 0;
        StateFlowKt.MutableStateFlow(new PurchaseState());
    }
}
