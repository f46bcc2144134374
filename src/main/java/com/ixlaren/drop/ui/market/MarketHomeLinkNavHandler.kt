package com.ixlaren.drop.ui.market

import androidx.compose.runtime.MutableState

/**
 * One-shot handler for a pending link navigation. It opens the detail page
 * (`d:<id>`) of the linked drop on a fresh stack and raises the matching
 * install prompt over it. The request is then cleared from the view model,
 * so the next link navigates fresh.
 */
internal class MarketHomeLinkNavHandler<E>(
    private val stack: MutableList<String>,
    private val model: MarketViewModel,
    private val linkNav: MutableState<MarketViewModel.LinkNav?>,
    private val linkedEffect: MutableState<E?>,
    private val installPrompt: MutableState<String?>
) {
    operator fun invoke() {
        // With no pending link this does nothing, so calling it again after the request is cleared
        // changes nothing.
        val nav = linkNav.value ?: return
        linkedEffect.value = null
        stack.clear()
        stack.add("d:" + nav.id)
        // Ordinal 0 raises no prompt, 1 raises "install" and 2 raises "invite"; any other ordinal
        // throws.
        installPrompt.value = when (nav.mode.ordinal) {
            0 -> null
            1 -> "install"
            2 -> "invite"
            else -> throw NoWhenBranchMatchedException()
        }
        model._linkNav.value = null
    }
}
