package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.MenuTitle

// Recomposition content: variant 0 draws the library effect icon, any other variant the menu title.
class EffectIconContent(
    val effectId: String,
    val modifier: Modifier,
    val variant: Int,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Only exactly 0 draws the icon. Every other value, including negatives, shows MenuTitle
        // with the same arguments.
        if (variant == 0) {
            LibraryEffectIcon(effectId, modifier)
        } else {
            MenuTitle(effectId, modifier)
        }
    }
}
