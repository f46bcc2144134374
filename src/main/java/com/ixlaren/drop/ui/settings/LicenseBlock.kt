package com.ixlaren.drop.ui.settings

/** A render-ready block of a license document. */
sealed interface LicenseBlock {
    /**
     * level is the count of leading '#' marks; parseLicenses emits only 2 through 6.
     */
    data class Heading(val level: Int, val text: String) : LicenseBlock
    data class Para(val text: String) : LicenseBlock
    data class Item(val text: String) : LicenseBlock
    /** Pre-formatted source excerpt, kept verbatim. */
    data class Pre(val text: String) : LicenseBlock
}
