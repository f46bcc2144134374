/*
 * Creates three composable lambdas once, when the class loads, each wrapping a small lambda object
 * built with an integer argument and handing false and a fixed key to ComposableLambdaImpl.
 */
package com.ixlaren.drop.ui.support;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.ixlaren.drop.online.CreatorSyncLambda;

import kotlin.coroutines.CombinedContext$$ExternalSyntheticLambda0;

public abstract class SupportScreenSingletons {
    public static final ComposableLambdaImpl firstContent = new ComposableLambdaImpl(new CreatorSyncLambda(21), false, 2137160249);
    /**
     * secondContent and thirdContent share one lambda class and differ only in its argument, 25 or
     * 26.
     */
    public static final ComposableLambdaImpl secondContent = new ComposableLambdaImpl(new CombinedContext$$ExternalSyntheticLambda0(25), false, 1085750180);
    public static final ComposableLambdaImpl thirdContent = new ComposableLambdaImpl(new CombinedContext$$ExternalSyntheticLambda0(26), false, -1556978867);
}
