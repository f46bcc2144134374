package com.ixlaren.drop.ui.rules.editor

/** The parts of the rule editor a [SaveGap] can point at. */
enum class RuleSection { When, Do, HowLong }

/** The groups of the action menu, in the order it shows them. */
enum class VerbCategory { Visual, Sequence, Device, Logic }
