/*
 * Lets composables load and draw remote bitmaps. rememberRemoteImage asks the loader from
 * LocalRemoteImages for the URL's bitmap, and RemoteImage draws it cropped, without a content
 * description.
 */
package com.ixlaren.drop.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale

// Loads the image for a URL; without a provider nothing is loaded.
val LocalRemoteImages = staticCompositionLocalOf<suspend (String) -> Bitmap?> { { _ -> null } }

@Composable
fun RemoteImage(
    bitmap: Bitmap,
    modifier: Modifier,
) = Image(
    bitmap = bitmap.asImageBitmap(),
    contentDescription = null,
    contentScale = ContentScale.Crop,
    modifier = modifier,
)

@Composable
fun rememberRemoteImage(url: String): MutableState<Bitmap?> {
    val load = LocalRemoteImages.current
    // Keyed on url, so a new URL starts again from null.
    val image = remember(url) { mutableStateOf<Bitmap?>(null) }
    // Reruns when url changes and cancels any load still running; a null result leaves no image.
    LaunchedEffect(url) { image.value = load(url) }
    return image
}
