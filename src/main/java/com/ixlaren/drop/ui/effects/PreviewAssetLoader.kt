package com.ixlaren.drop.ui.effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log

import com.ixlaren.drop.ui.settings.LicenseBlock
import com.ixlaren.drop.ui.settings.parseLicenses
import com.ixlaren.drop.ui.settings.withAndroidPart

internal class PreviewAssetLoader(private val context: Context) {
    /** The bundled street photo, or `null` if it can't be read. */
    fun loadPhoto(): Bitmap? = synchronized(PreviewScene) {
        // Decoding runs under the lock, so concurrent callers decode at most once. A failed or
        // null decode is never cached, so the next call tries again.
        PreviewScene.photo ?: runCatching {
            context.assets.open("preview/street.jpg").use { BitmapFactory.decodeStream(it) }
        }.onFailure { Log.w("DropEffects", "preview photo unreadable", it) }.getOrNull()
            ?.also { PreviewScene.photo = it }
    }

    /** The third-party notices joined with the Android part, or an error line if they can't be read. */
    fun loadLicenses(): List<LicenseBlock> = runCatching {
        fun lines(path: String): List<String> =
            context.assets.open(path).bufferedReader(Charsets.UTF_8).useLines { it.toList() }
        // A failure reading or parsing either file gives the single error paragraph instead of a
        // partial list.
        withAndroidPart(
            parseLicenses(lines("THIRD-PARTY-LICENSES.md")),
            parseLicenses(lines("licenses/android.md")),
        )
    }.getOrElse { listOf(LicenseBlock.Para("Could not read THIRD-PARTY-LICENSES.md.")) }
}
