package com.ixlaren.drop.ui.effects

import android.content.Context
import android.graphics.Bitmap

import com.ixlaren.drop.ui.settings.LicenseBlock
import com.ixlaren.drop.ui.settings.parseLicenses
import com.ixlaren.drop.ui.settings.withAndroidPart

internal class PreviewAssetLoader(private val context: Context) {
    /** The bundled street photo, or `null` if it can't be read. */
    fun loadPhoto(): Bitmap? = PreviewScene.load(context)

    /** The third-party notices joined with the Android part, or an error line if they can't be read. */
    fun loadLicenses(): List<LicenseBlock> = runCatching {
        fun lines(path: String): List<String> =
            context.assets.open(path).bufferedReader(Charsets.UTF_8).useLines { it.toList() }
        // A failure reading or parsing either file gives the single error paragraph instead of a
        // partial list.
        parseLicenses(lines("THIRD-PARTY-LICENSES.md")).withAndroidPart(
            parseLicenses(lines("licenses/android.md")),
        )
    }.getOrElse { listOf(LicenseBlock.Para("Could not read THIRD-PARTY-LICENSES.md.")) }
}
