/*
 * Carries setup's outcome: the power flag and an optional rule id.
 */
package com.ixlaren.drop.ui.onboarding

data class SetupExit(val powerOn: Boolean, val fireRuleId: String?)
