/*
 * Pairs an untyped token list with a nullable warning string.
 */
package com.ixlaren.drop.ui.rules

public data class RuleReadback(
    public final val tokens: List<Any?>,
    public final val warn: String?,
)
