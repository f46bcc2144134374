package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class TimeoutScopeKind$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for TimeoutScopeKind.
        return (KSerializer) ((Lazy) TimeoutScopeKind.$cachedSerializer$delegate).getValue();
    }
}
