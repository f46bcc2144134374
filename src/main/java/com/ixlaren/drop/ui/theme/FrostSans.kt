/*
 * Holds the active SansStyles in Compose state, starting from Base, so assigning styles recomposes
 * text that reads it.
 */
package com.ixlaren.drop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// The active app-wide typography.
object FrostSans {
    var styles: SansStyles by mutableStateOf(SansStyles.Base)
}
