package com.ixlaren.drop.integrations;

import com.ixlaren.drop.data.Presets$$ExternalSyntheticLambda0;

import kotlin.LazyKt__LazyJVMKt;
import kotlin.SynchronizedLazyImpl;

public abstract class PuppyClicker {

    /**
     * Built on first access under a lock, and later reads return that same instance.
     */
    public static final SynchronizedLazyImpl client$delegate =
            LazyKt__LazyJVMKt.lazy(new Presets$$ExternalSyntheticLambda0(24));

}
