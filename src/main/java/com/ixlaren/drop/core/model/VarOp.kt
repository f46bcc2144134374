package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The comparison of a variable check.
 *
 * Gives back the single lazily created serializer for VarOp.
 */
@Serializable
enum class VarOp {
    @SerialName("eq") Eq,
    @SerialName("ne") Ne,
    @SerialName("lt") Lt,
    @SerialName("le") Le,
    @SerialName("gt") Gt,
    @SerialName("ge") Ge
}
