package com.ixlaren.drop.ui.rules.setups

/** One row of part chips under its [label]; each chip is label → class. */
data class PartRow(val label: String, val chips: List<Pair<String, String>>)
