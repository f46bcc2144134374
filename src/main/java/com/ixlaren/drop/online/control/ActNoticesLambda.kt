/*
 * Dispatches on classId to one of several small actions, each using the stored amount as a
 * timestamp, a colour, a count or a setting value. Depending on the branch, it checks an item's
 * age against a one-hour window, writes amount into preferences, draws a padlock glyph, folds a
 * session, or copies Settings with one field derived from amount. The item is cast to the type the
 * chosen branch expects, so an item of another type throws ClassCastException. The result is a
 * Boolean, null, Unit or a new object, depending on the branch.
 */
package com.ixlaren.drop.online.control

import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.datastore.preferences.core.MutablePreferences
import com.google.firebase.heartbeatinfo.HeartBeatInfoStorage
import com.ixlaren.drop.core.data.SettingsRepository.Settings
import com.ixlaren.drop.core.model.Session
import com.ixlaren.drop.integrations.chaster.ChasterLockFold

class ActNoticesLambda(
    private val classId: Int,
    private val amount: Long,
) : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = when (classId) {
        0 -> {
            // True when the entry's value is at least one hour before amount: with amount
            // 10_000_000 and a value of 6_000_000, the difference is 4_000_000, which is at least
            // 3_600_000, so the result is true.
            val seenMs = (item as Map.Entry<*, *>).value
            (seenMs as Number).toLong().let { amount - it >= 60 * 60_000L }
        }
        1 -> {
            val it = item as MutablePreferences
            it[HeartBeatInfoStorage.GLOBAL] = amount
            null
        }
        2 -> {
            // Padlock glyph: shackle arc, body and keyhole.
            val s = item as DrawScope
            val width = s.size.width; val height = s.size.height
            val alpha = 1.0f
            val bodyTop = height * 0.44f
            // The arc's box is 0.44 width tall and its bottom edge sits at bodyTop, so the upper
            // half-arc drawn from 180° ends 0.22 width above the body.
            val arcTopLeft = Offset(width * 0.28f, bodyTop - width * 0.22f * 2f)
            val arcSize = Size(width * 0.44f, width * 0.44f)
            val stroke = Stroke(width * 0.09f)
            // The bits of amount are read as a packed Compose colour value.
            s.drawArc(Color(amount.toULong()), 180f, 180f, false,
                topLeft = arcTopLeft, size = arcSize, alpha = alpha, style = stroke)
            val bodyTopLeft = Offset(width * 0.16f, bodyTop)
            val bodySize = Size(width * 0.68f, height * 0.46f)
            val corner = width * 0.08f
            s.drawRoundRect(Color(amount.toULong()), bodyTopLeft, bodySize, CornerRadius(corner))
            val keyholeX = width * 0.5f
            val keyholeDy = height * 0.18f
            // The keyhole is centred horizontally, 0.18 height below the body top, in 75% opaque
            // black.
            s.drawCircle(Color.Black.copy(alpha = 0.75f), radius = width * 0.075f, center = Offset(keyholeX, bodyTop + keyholeDy))
            Unit
        }
        3 -> {
            // This is the opposite test to branch 0: it is true when the pair's first value is
            // less than one hour before amount.
            val seenMs = (item as Pair<*, *>).first
            (seenMs as Number).toLong().let { amount - it < 60 * 60_000L }
        }
        4 -> {
            val seenMs = (item as Pair<*, *>).first
            (seenMs as Number).toLong().let { amount - it < 60 * 60_000L }
        }
        5 -> ChasterLockFold.fold(item as Session, ChasterLockFold.Authority.Gone, amount)
        // Minutes become milliseconds, so 5 becomes 300_000.
        6 -> (item as Settings).copy(rampIntervalMs = amount * 60_000L)
        7 -> (item as Settings).copy(rampIntervalMs = amount * 60_000L)
        // amount is in seconds and is stored as seconds.
        8 -> (item as Settings).copy(overlaySec = amount)
        9 -> (item as Settings).copy(floatDismissMs = amount * 60_000L)
        // Unlike the branches above, amount is in seconds here, so 3 becomes 3_000.
        10 -> (item as Settings).copy(floatMinGapMs = amount * 1000L)
        else -> (item as Settings).copy(themeId = amount)
    }
}
