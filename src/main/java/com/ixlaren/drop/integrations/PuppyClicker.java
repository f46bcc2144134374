package com.ixlaren.drop.integrations;

import com.ixlaren.drop.AppGraph;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class PuppyClicker {

    /**
     * Built on first access under a lock, and later reads return that same instance.
     */
    public static final Lazy<PuppyClickerClient> client$delegate =
            LazyKt.lazy(() -> new PuppyClickerClient(AppGraph.settingsRepository));

    /** The one client, for Kotlin callers ({@code PuppyClicker.client}); built with this class. */
    public static final PuppyClickerClient client = client$delegate.getValue();

}
