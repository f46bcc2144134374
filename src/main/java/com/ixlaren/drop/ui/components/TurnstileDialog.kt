package com.ixlaren.drop.ui.components

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.ixlaren.drop.ui.online.TurnstileDelivery
import com.ixlaren.drop.ui.online.TurnstileJsBridge
import com.ixlaren.drop.ui.online.TurnstileWebViewClient

/**
 * The human check: the challenge page at [url] in a web view. The page hands its token to
 * [onToken] through the "Turnstile" script bridge; a failed load says so under the title.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TurnstileDialog(url: String, onToken: (String) -> Unit, onDismiss: () -> Unit) {
    val failed = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val currentOnToken = remember { mutableStateOf(onToken) }
    currentOnToken.value = onToken
    val delivery = remember { TurnstileDelivery() }
    CenterSheetSlot(
        title = "Verify you're human",
        onClose = onDismiss,
        desc = if (failed.value) "The check could not load. Try again later." else null,
        primary = { FrostButton("Cancel", onDismiss, variant = ButtonVariant.Secondary) },
    ) {
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = TurnstileWebViewClient(url, delivery, failed)
                    addJavascriptInterface(TurnstileJsBridge(this, delivery, currentOnToken, failed, loaded), "Turnstile")
                    loadUrl(url)
                }
            },
            modifier = Modifier.fillMaxWidth().height(300.dp),
        )
    }
}
