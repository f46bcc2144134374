package com.ixlaren.drop.ui.rules.setups

/**
 * Anything holding setup values must report which setup it belongs to.
 */
sealed interface SetupValues {
    val id: SetupId
}
