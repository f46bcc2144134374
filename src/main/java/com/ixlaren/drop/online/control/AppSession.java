package com.ixlaren.drop.online.control;

import com.ixlaren.drop.toys.KnownToy$$ExternalSyntheticLambda0;

import kotlin.LazyKt__LazyJVMKt;
import kotlin.SynchronizedLazyImpl;

/** The app-wide session id, created lazily on first use. */
public abstract class AppSession {
    /**
     * The lazy is synchronized, so threads racing on first read all get the same id.
     */
    public static final SynchronizedLazyImpl id$delegate = LazyKt__LazyJVMKt.lazy(new KnownToy$$ExternalSyntheticLambda0(3));
}
