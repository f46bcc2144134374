package com.ixlaren.drop.core.model;

import kotlin.Lazy;

import kotlinx.serialization.KSerializer;

public final class MatchModeKind$Companion {
    public final KSerializer serializer() {
        // Gives back the single lazily created serializer for MatchModeKind.
        return (KSerializer) ((Lazy) MatchModeKind.$cachedSerializer$delegate).getValue();
    }
}
