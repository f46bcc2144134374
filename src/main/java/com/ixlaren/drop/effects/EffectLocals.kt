package com.ixlaren.drop.effects

import android.graphics.Bitmap
import androidx.compose.runtime.compositionLocalOf

/** When the instance times out (elapsed realtime), or null for no timeout. */
val LocalEffectEndsAtMs = compositionLocalOf<Long?> { null }

/** Whether effects animate; previews can pin them to a still phase. */
val LocalEffectMotion = compositionLocalOf { true }

/** The instance's own image (a stored image overlay), or null. */
val LocalInstanceImage = compositionLocalOf<Bitmap?> { null }

/** The on-screen display text with its `{var}` tokens filled, or null to use the spec's text. */
val LocalOsdText = compositionLocalOf<String?> { null }

/** Presses the screen shutdown card's button; null where the card can't be unblocked. */
val LocalShutdownPress = compositionLocalOf<(() -> Unit)?> { null }

/** Typing into an answer cover; null outside one. */
val LocalUnlockInput = compositionLocalOf<UnlockInput?> { null }
