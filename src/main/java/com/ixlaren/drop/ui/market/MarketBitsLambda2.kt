/*
 * Draws a bitmap through RemoteImage, sized to fill its enclosing box. It is a three-argument
 * composable content lambda that takes a BoxScope, the composer and an Int of change flags, and
 * both classId branches draw the same image.
 */
package com.ixlaren.drop.ui.market

import android.graphics.Bitmap
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import com.ixlaren.drop.ui.components.RemoteImage
import kotlin.Unit

class MarketBitsLambda2(
    val bitmap: Bitmap,
    val classId: Int,
) : Function3<Any?, Any?, Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any {
        when (classId) {
            0 -> {
                p1 as BoxScope
                p2 as ComposerImpl
                p3 as kotlin.Int
                // Example: p3 = 16 gives 16 and 17 = 16, so shouldExecute is told nothing changed
                // and bit 0 is clear. The composer may then skip, and skipToGroupEnd keeps the
                // earlier output. With p3 = 17 the check is true.
                if (p2.shouldExecute(p3 and 0b0001_0001 != 0b0001_0000, p3 and 1)) {
                    RemoteImage(bitmap, Modifier.fillMaxSize(), p2, 48)
                } else {
                    p2.skipToGroupEnd()
                }
                return Unit
            }

            else -> {
                p1 as BoxScope
                p2 as ComposerImpl
                p3 as kotlin.Int
                if (p2.shouldExecute(p3 and 0b0001_0001 != 0b0001_0000, p3 and 1)) {
                    RemoteImage(bitmap, Modifier.fillMaxSize(), p2, 48)
                } else {
                    p2.skipToGroupEnd()
                }
                return Unit
            }
        }
    }
}
