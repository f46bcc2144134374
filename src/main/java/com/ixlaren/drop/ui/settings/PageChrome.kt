/*
 * Maps each settings page key to its display title and the title shown as its parent crumb. Every
 * crumb is either another entry's title or "Settings", and looking up a key not listed gives null.
 */
package com.ixlaren.drop.ui.settings

/**
 * Holds a page's own title and its parent's title, compared by value as a data class.
 */
data class PageChrome(val title: String, val crumb: String)

// Title and parent title of each settings page, keyed by page.
val PAGES = mapOf(
    "capture" to PageChrome("Capture", "Settings"),
    "detection" to PageChrome("Detection", "Settings"),
    "detvisual" to PageChrome("Visual detection", "Detection"),
    "dettext" to PageChrome("Text detection", "Detection"),
    "detaudio" to PageChrome("Audio detection", "Detection"),
    "detfacial" to PageChrome("Facial detection", "Detection"),
    "integrations" to PageChrome("Integrations", "Settings"),
    "openshock" to PageChrome("OpenShock", "Integrations"),
    "intiface" to PageChrome("Intiface / Buttplug", "Integrations"),
    "chaster" to PageChrome("Chaster", "Integrations"),
    "puppyclicker" to PageChrome("PuppyClicker", "Integrations"),
    "apikeys" to PageChrome("API", "Integrations"),
    "accessibility" to PageChrome("Accessibility", "Settings"),
    "advanced" to PageChrome("Advanced", "Settings"),
    "session" to PageChrome("Session", "Advanced"),
    "media" to PageChrome("Media assets", "Session"),
    "debug" to PageChrome("Debug", "Advanced"),
    "about" to PageChrome("About this app", "Settings"),
    "licenses" to PageChrome("Licenses", "About this app"),
)
