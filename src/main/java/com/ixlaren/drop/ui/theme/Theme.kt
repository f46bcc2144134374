package com.ixlaren.drop.ui.theme

import androidx.compose.foundation.background
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.AppGraph
import com.ixlaren.drop.core.data.SettingsRepository

// No mono or display face is bundled in res/font, so the platform ones stand in.
@JvmField val Mono: FontFamily = FontFamily.Monospace
@JvmField val Unbounded: FontFamily = FontFamily.SansSerif

/** Small mono styles for inline readouts. */
object FrostMono {
    val micro = TextStyle(fontFamily = Mono, fontSize = 9.sp)
}

/** The app's page background: the app colour fading into the stage colour. */
fun Modifier.backdrop(): Modifier = background(Brush.verticalGradient(listOf(DropColors.App, DropColors.Stage)))

/**
 * Applies the readability settings (font, minimum weight, text size) to the app typography and
 * provides the dark Frost colours.
 */
@Composable
fun DropTheme(
    // MainActivity passes none: the stored accessibility settings apply.
    settings: SettingsRepository.Settings = AppGraph.settingsRepository.settings.collectAsState(SettingsRepository.Settings()).value,
    content: @Composable () -> Unit,
) {
    val family = a11yFontFamily(settings.uiFont)
    val styles = remember(family, settings.uiFontWeight, settings.uiTextScale) {
        val adapt = { t: TextStyle -> t.a11yAdapt(family, settings.uiFontWeight, settings.uiTextScale) }
        SansStyles.Base.run {
            SansStyles(adapt(pageTitle), adapt(title), adapt(heading), adapt(body), adapt(bodyLarge), adapt(small), adapt(note))
        }
    }
    if (FrostSans.styles != styles) FrostSans.styles = styles
    val density = LocalDensity.current
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = DropColors.Acc,
            onPrimary = DropColors.AccInk,
            background = DropColors.App,
            onBackground = DropColors.Tx,
            surface = DropColors.Sf,
            onSurface = DropColors.Tx,
            error = DropColors.Err,
        ),
    ) {
        CompositionLocalProvider(
            LocalDensity provides Density(density.density, density.fontScale * settings.uiTextScale / 100f),
            LocalTextStyle provides styles.body,
            LocalContentColor provides DropColors.Tx,
            content = content,
        )
    }
}
