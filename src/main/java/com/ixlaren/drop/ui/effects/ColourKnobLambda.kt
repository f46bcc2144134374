@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE")

package com.ixlaren.drop.ui.effects

import androidx.compose.ui.input.pointer.PointerInteropFilter
import com.ixlaren.drop.core.model.HexColor
import kotlinx.serialization.json.JsonPrimitive

/** Routes a chosen HexColor out as a JSON string primitive. */
fun colorKnobLambda(
    onChange: (JsonPrimitive) -> Unit,
): (HexColor) -> Unit = { c ->
    onChange(JsonPrimitive(c.value))
}

/** Passes the given flag on to the filter's disallowIntercept, if there is a filter. */
fun onEngagedChangeLambda(
    disallow: PointerInteropFilter?,
): (Boolean) -> Unit = { engaged ->
    disallow?.disallowIntercept = engaged
}
