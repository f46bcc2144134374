/*
 * A tab's label plus an optional count, null unless given.
 */
package com.ixlaren.drop.ui.components

data class TabSpec(val label: String, val count: Int? = null)
