/*
 * Click handler for the already-bought check: it sets checking, then launches verifyPurchase in
 * the given scope with the nothingFound and checking states.
 */
package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AlreadyBoughtAction(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val nothingFound: MutableState<Boolean>,
) : Function0<Unit> {


    override fun invoke() {
        checking.value = true
        scope.launch { verifyPurchase(nothingFound, checking) }
    }
}
