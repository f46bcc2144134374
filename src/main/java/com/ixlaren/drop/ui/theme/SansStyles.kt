/*
 * Groups the seven text roles the app styles with; Base holds their default sizes, weights and sp
 * line heights, and is what FrostSans.styles starts with.
 */
package com.ixlaren.drop.ui.theme

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp

data class SansStyles(
    val pageTitle: TextStyle,
    val title: TextStyle,
    val heading: TextStyle,
    val body: TextStyle,
    val bodyLarge: TextStyle,
    val small: TextStyle,
    val note: TextStyle,
) {
    companion object {
        /**
         * Only the three title roles set a weight (650); the rest leave it null, which a11yAdapt
         * raises to its minimum weight. At textScale 150, lines grow 1.1335×, so body's 19sp
         * becomes about 21.54sp.
         */
        val Base =
            SansStyles(
                pageTitle = TextStyle(fontSize = 19.sp, fontWeight = FontWeight(650), lineHeight = 25.sp),
                title = TextStyle(fontSize = 17.sp, fontWeight = FontWeight(650), letterSpacing = (-0.005).em, lineHeight = 22.sp),
                heading = TextStyle(fontSize = 15.sp, fontWeight = FontWeight(650), lineHeight = 20.sp),
                body = TextStyle(fontSize = 13.sp, lineHeight = 19.sp),
                bodyLarge = TextStyle(fontSize = 14.sp, lineHeight = 21.sp),
                small = TextStyle(fontSize = 11.sp, lineHeight = 16.sp),
                note = TextStyle(fontSize = 11.5f.sp, lineHeight = 17.sp),
            )
    }
}
