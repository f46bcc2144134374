package com.ixlaren.drop.ui.market

/**
 * As a data class, two navs with equal page and arg compare equal.
 */
data class MarketNav(val page: String, val arg: String) {
    /** The browse tab the request opens: 1 (Effects) for an effect link, else 0. */
    val tab: Int get() = if (page == "effect") 1 else 0

    /** The browse kind the request opens; no request picks one. */
    val kind: String? get() = null

    /** The stack key of the page requested ("publish" with "profile:<id>" or "sequence:<name>" as its source). */
    val route: String? get() = when (page) {
        "mine" -> "m"
        "user" -> "u:$arg"
        "listing" -> "d:$arg"
        "publish" -> encodePublish(when {
            arg.startsWith("profile:") -> PublishEntry.New(profileId = arg.removePrefix("profile:"))
            arg.startsWith("sequence:") -> PublishEntry.New(sequence = arg.removePrefix("sequence:"))
            else -> PublishEntry.New()
        })
        else -> null
    }
}
