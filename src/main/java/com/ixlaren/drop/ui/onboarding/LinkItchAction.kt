package com.ixlaren.drop.ui.onboarding

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.capture.oneAppCapture
import com.ixlaren.drop.core.model.Phrase

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class LinkItchAction(
    private val scope: CoroutineScope,
    private val checking: MutableState<Boolean>,
    private val context: Context,
    private val linkSince: MutableState<Boolean>,
    private val pairing: MutableState<Phrase?>,
) : () -> Unit {
    override fun invoke() {
        // The flag is raised before launching, so checking shows at once; oneAppCapture receives
        // the same state object.
        checking.value = true
        scope.launch { oneAppCapture(context, linkSince, pairing, checking) }
    }
}
