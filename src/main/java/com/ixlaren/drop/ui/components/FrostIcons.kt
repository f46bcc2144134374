package com.ixlaren.drop.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The kit's line icons on a 24-unit grid; the *Fill variants are solid, for selected tabs. */
object FrostIcons {
    private fun line(name: String, path: String, filled: Boolean = false): Lazy<ImageVector> = lazy {
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f)
            .addPath(
                addPathNodes(path),
                fill = if (filled) SolidColor(Color.Black) else null,
                stroke = if (filled) null else SolidColor(Color.Black),
                strokeLineWidth = 1.8f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
            .build()
    }

    private const val CIRCLE = "M12 3a9 9 0 1 0 0 18a9 9 0 1 0 0 -18z"
    private const val HOUSE = "M4 11l8 -7l8 7v9h-5v-6h-6v6h-5z"
    private const val STORE = "M4 9l2 -5h12l2 5v11h-16z M4 9h16 M10 20v-6h4v6"
    private const val GEAR = "M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0 -6z M12 2v3 M12 19v3 M2 12h3 M19 12h3 M5 5l2 2 M17 17l2 2 M5 19l2 -2 M17 7l2 -2"

    val bell by line("bell", "M6 16v-5a6 6 0 0 1 12 0v5l2 2h-16z M10 20h4")
    val bolt by line("bolt", "M13 2l-8 12h6l-1 8l8 -12h-6z")
    val capture by line("capture", "M4 8v-4h4 M16 4h4v4 M20 16v4h-4 M8 20h-4v-4 M9 12a3 3 0 1 0 6 0a3 3 0 1 0 -6 0")
    val cards by line("cards", "M4 6h12v14h-12z M8 3h12v14")
    val chevron by line("chevron", "M9 5l7 7l-7 7")
    val clock by line("clock", "$CIRCLE M12 7v5l3 3")
    val colour by line("colour", "M12 3a9 9 0 1 0 0 18c1 0 2 -1 1 -2s0 -3 2 -3h2a4 4 0 0 0 4 -4c0 -5 -4 -9 -9 -9z")
    val copy by line("copy", "M8 8h12v12h-12z M4 16v-12h12")
    val cursor by line("cursor", "M5 3l14 8l-6 2l-3 6z")
    val discord by line("discord", "M7 6c3 -1 7 -1 10 0l2 10c-2 2 -4 2 -5 2l-1 -2h-2l-1 2c-1 0 -3 0 -5 -2z M9 12h1 M14 12h1")
    val down by line("down", "M5 9l7 7l7 -7")
    val download by line("download", "M12 4v11 M7 10l5 5l5 -5 M4 20h16")
    val external by line("external", "M14 4h6v6 M20 4l-9 9 M18 14v6h-14v-14h6")
    val eye by line("eye", "M2 12c3 -6 17 -6 20 0c-3 6 -17 6 -20 0z M12 9a3 3 0 1 0 0 6a3 3 0 1 0 0 -6z")
    val eyeOff by line("eyeOff", "M2 12c3 -6 17 -6 20 0c-3 6 -17 6 -20 0z M4 4l16 16")
    val face by line("face", "$CIRCLE M9 10h0.01 M15 10h0.01 M8 15c2 2 6 2 8 0")
    val filter by line("filter", "M4 5h16l-6 8v6l-4 2v-8z")
    val fire by line("fire", "M12 3c1 4 6 6 6 11a6 6 0 0 1 -12 0c0 -3 2 -5 3 -6c0 2 1 3 2 3c0 -3 0 -5 1 -8z")
    val flash by line("flash", "M12 2v4 M12 18v4 M2 12h4 M18 12h4 M5 5l3 3 M16 16l3 3 M5 19l3 -3 M16 8l3 -3")
    val gamepad by line("gamepad", "M6 8h12a4 4 0 0 1 4 4v2a3 3 0 0 1 -5 2l-2 -2h-6l-2 2a3 3 0 0 1 -5 -2v-2a4 4 0 0 1 4 -4z M7 12h3 M8.5 10.5v3 M15 12h0.01 M17 11h0.01")
    val globe by line("globe", "$CIRCLE M3 12h18 M12 3c3 3 3 15 0 18c-3 -3 -3 -15 0 -18z")
    val grid by line("grid", "M4 4h7v7h-7z M13 4h7v7h-7z M4 13h7v7h-7z M13 13h7v7h-7z")
    val heart by line("heart", "M12 20l-7 -7a4.5 4.5 0 0 1 7 -6a4.5 4.5 0 0 1 7 6z")
    val home by line("home", HOUSE)
    val homeFill by line("homeFill", HOUSE, filled = true)
    val import_ by line("import", "M12 20v-11 M7 14l5 -5l5 5 M4 4h16")
    val key by line("key", "M8 10a4 4 0 1 0 0 4 M12 12h9 M18 12v3 M15 12v2")
    val keyboard by line("keyboard", "M3 6h18v12h-18z M7 10h0.01 M11 10h0.01 M15 10h0.01 M8 14h8")
    val layers by line("layers", "M12 3l9 5l-9 5l-9 -5z M3 13l9 5l9 -5")
    val library by line("library", "M4 4h4v16h-4z M10 4h4v16h-4z M16 5l4 -1l3 15l-4 1z")
    val link by line("link", "M10 14a4 4 0 0 0 6 0l3 -3a4 4 0 0 0 -6 -6l-1 1 M14 10a4 4 0 0 0 -6 0l-3 3a4 4 0 0 0 6 6l1 -1")
    val list by line("list", "M8 6h12 M8 12h12 M8 18h12 M4 6h0.01 M4 12h0.01 M4 18h0.01")
    val lock by line("lock", "M5 11h14v10h-14z M8 11v-4a4 4 0 0 1 8 0v4")
    val mail by line("mail", "M3 5h18v14h-18z M3 6l9 7l9 -7")
    val marketplace by line("marketplace", STORE)
    val marketplaceFill by line("marketplaceFill", "M4 9l2 -5h12l2 5v11h-16z", filled = true)
    val mic by line("mic", "M9 4a3 3 0 0 1 6 0v7a3 3 0 0 1 -6 0z M5 11a7 7 0 0 0 14 0 M12 18v3")
    val minus by line("minus", "M5 12h14")
    val more by line("more", "M5 12h0.01 M12 12h0.01 M19 12h0.01")
    val move by line("move", "M12 3v18 M3 12h18 M9 6l3 -3l3 3 M9 18l3 3l3 -3 M6 9l-3 3l3 3 M18 9l3 3l-3 3")
    val phone by line("phone", "M7 2h10v20h-10z M11 18h2")
    val play by line("play", "M7 4l13 8l-13 8z")
    val plus by line("plus", "M12 5v14 M5 12h14")
    val power by line("power", "M12 3v9 M6 6a8 8 0 1 0 12 0")
    val pulse by line("pulse", "M3 12h4l3 -7l4 14l3 -7h4")
    val refresh by line("refresh", "M20 11a8 8 0 1 0 -2 6 M20 4v7h-7")
    val search by line("search", "M11 4a7 7 0 1 0 0 14a7 7 0 1 0 0 -14z M16 16l5 5")
    val sequences by line("sequences", "M4 6h6v4h-6z M14 14h6v4h-6z M7 10v6h7")
    val settings by line("settings", GEAR)
    val settingsFill by line("settingsFill", "M12 6a6 6 0 1 0 0 12a6 6 0 1 0 0 -12z", filled = true)
    val share by line("share", "M6 10a2 2 0 1 0 0 4 M18 4a2 2 0 1 0 0 4 M18 16a2 2 0 1 0 0 4 M8 11l8 -4 M8 13l8 4")
    val sliders by line("sliders", "M4 7h10 M18 7h2 M4 17h4 M12 17h8 M14 5v4 M8 15v4")
    val sparkle by line("sparkle", "M12 3l2 7l7 2l-7 2l-2 7l-2 -7l-7 -2l7 -2z")
    val spin by line("spin", "M12 12m-1 0a1 1 0 1 0 2 0a3 3 0 0 0 -6 0a5 5 0 0 0 10 0a7 7 0 0 0 -14 0a9 9 0 0 0 18 0")
    val stack by line("stack", "M5 4h14v4h-14z M5 10h14v4h-14z M5 16h14v4h-14z")
    val star by line("star", "M12 3l3 6l6 1l-4.5 4.5l1 6.5l-5.5 -3l-5.5 3l1 -6.5l-4.5 -4.5l6 -1z")
    val stop by line("stop", "M6 6h12v12h-12z")
    val text by line("text", "M5 5h14 M12 5v14 M9 19h6")
    val trash by line("trash", "M4 7h16 M9 7v-3h6v3 M6 7l1 13h10l1 -13")
    val unlock by line("unlock", "M5 11h14v10h-14z M8 11v-4a4 4 0 0 1 7.5 -2")
    val up by line("up", "M5 15l7 -7l7 7")
    val user by line("user", "M12 4a4 4 0 1 0 0 8a4 4 0 1 0 0 -8z M4 21a8 8 0 0 1 16 0")
    val vibe by line("vibe", "M9 4h6v16h-6z M5 8v8 M19 8v8 M2 10v4 M22 10v4")
    val volume by line("volume", "M4 9h4l5 -4v14l-5 -4h-4z M16 9a4 4 0 0 1 0 6 M18 6a8 8 0 0 1 0 12")
    val warning by line("warning", "M12 3l10 18h-20z M12 10v5 M12 18h0.01")
    val wave by line("wave", "M2 12c2 -4 4 -4 6 0s4 4 6 0s4 -4 6 0")
    val window by line("window", "M3 5h18v14h-18z M3 9h18")
    val x by line("x", "M6 6l12 12 M18 6l-12 12")
}
