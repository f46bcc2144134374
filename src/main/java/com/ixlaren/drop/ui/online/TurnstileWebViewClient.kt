/*
 * Watches WebView load errors and, when one hits the main frame or the configured URL, marks the
 * shared delivery finished and sets the failure flag, the same steps the bridge's onError takes.
 */
package com.ixlaren.drop.ui.online

import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

class TurnstileWebViewClient(
    private val url: String,
    private val delivery: TurnstileDelivery,
    private val failureState: MutableState<Boolean>,
) : WebViewClient() {
    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError,
    ) {
        // Failures of other sub-resources are ignored; only the top-level document or a request
        // for exactly url counts.
        if (request.isForMainFrame || request.url.toString() == url) {
            delivery.finished = true
            failureState.value = true
        }
    }

    override fun onReceivedHttpError(
        view: WebView,
        request: WebResourceRequest,
        response: WebResourceResponse,
    ) {
        // HTTP error statuses pass through the same filter as network errors.
        if (request.isForMainFrame || request.url.toString() == url) {
            delivery.finished = true
            failureState.value = true
        }
    }
}
