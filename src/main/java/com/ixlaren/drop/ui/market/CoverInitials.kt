package com.ixlaren.drop.ui.market

/** Two-letter cover initials from the app name ("ShaderGlass" → "SH"). */
fun coverInitials(name: String): String {
    // Only space, hyphen and underscore separate words.
    val words = name.trim().split(' ', '-', '_').filter { it.isNotBlank() }
    // A blank or separator-only name falls back to a dot.
    if (words.isEmpty()) return "·"
    // A single word gives its first two letters, as in "ShaderGlass" giving "SH". A one-letter
    // word gives just that letter.
    if (words.size == 1) return words[0].take(2).uppercase(java.util.Locale.US)
    return (words[0].take(1) + words[1].take(1)).uppercase(java.util.Locale.US)
}
