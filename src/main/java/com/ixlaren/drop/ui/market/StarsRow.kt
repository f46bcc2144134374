/*
 * Draws two small stateless rating and stat pieces for market listings, built only from their
 * parameters and coloured from the shared DropColors palette.
 */
package com.ixlaren.drop.ui.market

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.unit.dp
import com.ixlaren.drop.market.MarketRepository.BrowseKind
import com.ixlaren.drop.ui.components.FrostIconButton
import com.ixlaren.drop.ui.components.FrostIcons
import com.ixlaren.drop.ui.components.FrostTabs
import com.ixlaren.drop.ui.components.IconButtonVariant
import com.ixlaren.drop.ui.components.SearchField
import com.ixlaren.drop.ui.components.TabSpec
import com.ixlaren.drop.ui.theme.DropColors
import com.ixlaren.drop.ui.theme.FrostType
import kotlin.math.roundToInt

/** Five stars: the rounded rating (0–5) are filled (Warn), the rest empty (Hair). */
@Composable
fun StarsRow(rating: Float, modifier: Modifier = Modifier, size: Int = 11) {
    // Rounds half up and then clamps to 0–5, so 3.5 gives 4, 2.4 gives 2, a negative rating gives
    // 0 and 7 gives 5.
    val full = rating.roundToInt().coerceIn(0, 5)
    Row(modifier, horizontalArrangement = Arrangement.spacedBy(1.dp), verticalAlignment = Alignment.Top) {
        // Star i is filled while i < full, so with full = 3 stars 0–2 are filled and stars 3–4
        // stay empty; the null content description keeps each star out of accessibility labels.
        repeat(5) { i ->
            Icon(FrostIcons.star, null, Modifier.size(size.dp), if (i < full) DropColors.Warn else DropColors.Hair)
        }
    }
}

/**
 * Shows a 10dp icon beside its value, with both in the muted colour.
 */
@Composable
fun StatGlyph(icon: ImageVector, value: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(3.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(icon, null, Modifier.size(10.dp), DropColors.Mut)
        // The value is held to one line so a long value cannot wrap the row.
        Text(value, color = DropColors.Mut, maxLines = 1, style = FrostType.mono)
    }
}
