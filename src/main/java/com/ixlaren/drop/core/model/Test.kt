package com.ixlaren.drop.core.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonClassDiscriminator

/**
 * A condition, serialized polymorphically under the "test" discriminator.
 * Each variant can be negated with [not].
 */
@Serializable
@JsonClassDiscriminator("test")
sealed interface Test {
    /**
     * Every variant overrides this with a default of false, so JSON that omits "not" decodes as an
     * un-negated test. Declaring it here lets callers read the flag on any Test without matching
     * on the variant.
     */
    val not: Boolean

    /** A chance check with probability [p]. */
    @Serializable
    @SerialName("chance")
    data class Chance(
        val p: Float,
        override val not: Boolean = false,
    ) : Test

    /** Checks whether [what] is present. */
    @Serializable
    @SerialName("present")
    data class Present(
        val what: Trigger,
        override val not: Boolean = false,
    ) : Test

    /** Checks whether [what] was seen [times] times within [withinMs] milliseconds. */
    @Serializable
    @SerialName("seen")
    data class Seen(
        val what: Trigger,
        val times: Int,
        @SerialName("within_ms")
        val withinMs: Long,
        override val not: Boolean = false,
    ) : Test

    /** Compares the variable [name] using [op] against [value] or [text]. */
    @Serializable
    @SerialName("var")
    data class Var(
        val name: String,
        val op: VarOp,
        val value: Long? = null,
        val text: String? = null,
        override val not: Boolean = false,
    ) : Test
}
