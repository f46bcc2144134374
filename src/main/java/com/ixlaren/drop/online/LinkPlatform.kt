package com.ixlaren.drop.online

/** A platform row shown on the sign-in screen. */
data class LinkPlatform(val icon: String, val label: String, val hint: String)
