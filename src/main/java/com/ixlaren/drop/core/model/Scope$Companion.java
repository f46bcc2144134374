package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class Scope$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for Scope.
        return (KSerializer) ((Lazy) Scope.$cachedSerializer$delegate).getValue();
    }
}
