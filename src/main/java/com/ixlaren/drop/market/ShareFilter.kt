/*
 * Carries the rule, manual-rule and effect-set id selections handed to retainShared;
 * sequenceShareBundle passes an empty rules set.
 */
package com.ixlaren.drop.market

data class ShareFilter(val rules: Set<String>?, val manual: Set<String>?, val sets: Set<String>?)
