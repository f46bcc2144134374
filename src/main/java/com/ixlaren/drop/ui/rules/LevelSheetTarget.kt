package com.ixlaren.drop.ui.rules

import com.ixlaren.drop.core.model.Level

/** The level the level sheet is shown for, or null when there is none. */
data class LevelSheetTarget(val level: Level?)
