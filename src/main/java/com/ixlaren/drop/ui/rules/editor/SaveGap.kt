package com.ixlaren.drop.ui.rules.editor

/**
 * What keeps a draft from being saved: a message and the editor section to fix.
 */
data class SaveGap(val message: String, val section: RuleSection)
