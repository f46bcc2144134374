/*
 * Holds one effect's fx key with its addedAt, installs and trending numbers.
 */
package com.ixlaren.drop.market

data class EffectStat(val fx: String, val addedAt: Long, val installs: Long, val trending: Long)
