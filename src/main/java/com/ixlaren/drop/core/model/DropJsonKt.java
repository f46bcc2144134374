package com.ixlaren.drop.core.model;

import com.ixlaren.drop.BootstrapKt$$ExternalSyntheticLambda0;

import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonImpl;
import kotlinx.serialization.json.JsonKt;

public abstract class DropJsonKt {
    /**
     * Shared Json configuration: it starts from the library defaults and the builder lambda
     * adjusts them.
     */
    public static final JsonImpl DropJson = JsonKt.Json(Json.Default, new BootstrapKt$$ExternalSyntheticLambda0(18));
}
