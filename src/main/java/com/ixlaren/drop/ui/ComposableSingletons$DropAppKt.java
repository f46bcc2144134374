/*
 * Holds one composable lambda, built once at class load from
 * CreatorSync$$ExternalSyntheticLambda1(1), so every use shares that instance.
 */
package com.ixlaren.drop.ui;

import androidx.compose.runtime.internal.ComposableLambdaImpl;

import com.ixlaren.drop.online.CreatorSync$$ExternalSyntheticLambda1;

public abstract class ComposableSingletons$DropAppKt {
    public static final ComposableLambdaImpl lambda$1312955786 = new ComposableLambdaImpl(new CreatorSync$$ExternalSyntheticLambda1(1), false, 1312955786);
}
