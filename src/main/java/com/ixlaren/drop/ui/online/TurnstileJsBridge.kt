/*
 * Receives token, error and ready calls from page script in the WebView and replays each one on
 * the UI thread, updating the shared delivery object and Compose states.
 */
package com.ixlaren.drop.ui.online

import android.webkit.JavascriptInterface
import android.webkit.WebView

import androidx.compose.runtime.MutableState

class TurnstileJsBridge(
    private val webView: WebView,
    private val delivery: TurnstileDelivery,
    private val currentOnTokenState: MutableState<(String) -> Unit>,
    private val failureState: MutableState<Boolean>,
    private val pageLoadedState: MutableState<Boolean>,
) {
    /**
     * JavaScript-interface methods run on a WebView background thread, so each handler posts its
     * work to the WebView's UI thread.
     */
    @JavascriptInterface
    fun onToken(token: String) {
        webView.post { delivery.deliver(token, currentOnTokenState.value) }
    }

    @JavascriptInterface
    fun onError() {
        webView.post {
            delivery.finished = true
            failureState.value = true
        }
    }

    @JavascriptInterface
    fun onReady() {
        webView.post { pageLoadedState.value = true }
    }
}
