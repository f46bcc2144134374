package com.ixlaren.drop.ui.market

import android.net.Uri

/** A deep link as MainActivity.handleLink parses it (subcontrol://... or a file opened with the app). */
sealed interface AppLink {
    enum class Page { Home, Shares, Share }

    /** subcontrol://marketplace, .../marketplace/shares, .../marketplace/share */
    data class MarketPage(val page: Page) : AppLink

    /** subcontrol://marketplace/<owner>/<id>[/install[/invite]] */
    data class Market(val owner: String, val id: String, val mode: Mode) : AppLink {
        enum class Mode { View, Install, Invite }
    }

    /** subcontrol://effects/<token> */
    data class Effect(val id: String) : AppLink

    /** Any other scheme: a file to import. */
    data class OpenFile(val uri: Uri) : AppLink
}
