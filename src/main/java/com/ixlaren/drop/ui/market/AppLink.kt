package com.ixlaren.drop.ui.market

import android.net.Uri

/** A link the app was opened with (MainActivity parses it; the market opens it). */
sealed interface AppLink {
    /** A file opened with the app, e.g. a profile to import. */
    data class OpenFile(val uri: Uri) : AppLink

    enum class Page { Home, Shares, Share }

    data class MarketPage(val page: Page) : AppLink

    data class Effect(val token: String) : AppLink

    data class Market(val from: String, val to: String, val mode: Mode) : AppLink {
        enum class Mode { View, Install, Invite }
    }
}

fun safeToken(token: String) = token.length <= 128 && !token.startsWith(".") && token.all { it in 'a'..'z' || it in 'A'..'Z' || it in '0'..'9' || it == '-' || it == '_' || it == '.' }
