package com.ixlaren.drop.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf

// The active app-wide typography.
object FrostSans {
    /**
     * Backed by snapshot state, so reads in composition are tracked.
     */
    val styles: SansStyles by mutableStateOf(SansStyles.Base)
}
