package com.ixlaren.drop.core.engine

/**
 * One currently-fired rule instance with the rule it belongs to and its optional owner.
 */
data class ActiveInstance(val instance: Long, val ruleId: String, val owner: String?)
