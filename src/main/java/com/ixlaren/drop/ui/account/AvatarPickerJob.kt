/*
 * Decodes a picked image off the main thread and stages it on the account model, either straight
 * into its profile state or through its banner call, posting a message if decoding fails.
 */
package com.ixlaren.drop.ui.account

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal object AvatarPickerJob {
    /** Encode + stage a picked avatar into the editor's Profile pane (off main). */
    suspend fun stageProfileAvatar(model: AccountViewModel, context: Context, uri: Uri) {
        // The profile limits are smaller than the banner's: maxDim 512 against 1280, and byteCap
        // 131072 against 524288.
        val pair = withContext(Dispatchers.IO) { encodePicked(context, uri, maxDim = 512, byteCap = 128 * 1024) }
        if (pair == null) {
            model._messages.tryEmit("that image couldn't be read")
        } else {
            val (payload, preview) = pair
            // update sets the payload and preview in one atomic step, so readers never see one
            // without the other.
            model._profile.update { it.copy(avatarPayload = payload, avatarPreview = preview) }
        }
    }

    /** Encode + stage a picked banner into the editor's Profile pane (off main). */
    suspend fun stageBannerAvatar(model: AccountViewModel, context: Context, uri: Uri) {
        val pair = withContext(Dispatchers.IO) { encodePicked(context, uri, maxDim = 1280, byteCap = 512 * 1024) }
        if (pair == null) model._messages.tryEmit("that image couldn't be read") else model.stageBanner(pair.payload, pair.preview)
    }

    /**
     * Returns the payload with its preview bitmap at the banner limits, or null when encodePicked
     * yields null.
     */
    private suspend fun encodePayloadPair(context: Context, uri: Uri): Pair<Pair<String, String>, Bitmap>? =
        withContext(Dispatchers.IO) {
            encodePicked(context, uri, maxDim = 1280, byteCap = 512 * 1024)?.let { Pair(it.payload, it.preview) }
        }
}
