package com.ixlaren.drop.service

import android.content.Context
import android.content.Intent
import android.net.Uri
import kotlinx.coroutines.flow.FlowCollector

/** Opens each collected URL with a view intent. `runCatching` because
 *  `ACTION_VIEW` throws when nothing can handle it, and an uncaught throw
 *  would end the collection.
 */
internal class UrlOpener(private val app: Context) : FlowCollector<String> {
    override suspend fun emit(url: String) {
        // Any failure is dropped without logging, and the collector goes on to the next URL.
        runCatching { app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
    }
}
