package com.ixlaren.drop.ui.market

import androidx.compose.runtime.DisposableEffectResult

import com.ixlaren.drop.ui.DropAppActions

/**
 * Clears the nav sub-chrome when the screen leaves composition.
 */
internal class MarketHomeDisposable(
    private val actions: DropAppActions?
) : DisposableEffectResult {
    override fun dispose() {
        // With null actions there is nothing to clear, so disposal does nothing.
        actions?.subChrome?.value = null
    }
}
