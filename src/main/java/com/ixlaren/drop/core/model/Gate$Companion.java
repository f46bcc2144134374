package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class Gate$Companion {
    public final KSerializer serializer() {
        // The enum serializer is created once through the lazy delegate and then reused.
        return (KSerializer) ((Lazy) Gate.$cachedSerializer$delegate).getValue();
    }
}
