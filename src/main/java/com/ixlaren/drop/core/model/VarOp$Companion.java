package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class VarOp$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for VarOp.
        return (KSerializer) ((Lazy) VarOp.$cachedSerializer$delegate).getValue();
    }
}
