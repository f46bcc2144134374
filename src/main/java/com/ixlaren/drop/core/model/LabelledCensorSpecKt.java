package com.ixlaren.drop.core.model;

import androidx.compose.foundation.lazy.LazyDslKt;

import com.ixlaren.drop.BootstrapKt$$ExternalSyntheticLambda0;

import java.util.List;

import kotlinx.serialization.json.JsonImpl;
import kotlinx.serialization.json.JsonKt;

public abstract class LabelledCensorSpecKt {
    /**
     * Derived from DropJson, so it inherits those settings before the lambda changes anything.
     */
    public static final JsonImpl LabelledParamsJson = JsonKt.Json(DropJsonKt.DropJson, new BootstrapKt$$ExternalSyntheticLambda0(27));
    /**
     * Fixed fallback labels, kept in this order.
     */
    public static final List LABELLED_DEFAULT_TEXT = LazyDslKt.listOf("NOT YOURS", "JUST WATCH", "LOOK AWAY", "SHE PICKED HIM", "NOT FOR YOU");
}
