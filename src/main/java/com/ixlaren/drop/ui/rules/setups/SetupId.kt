package com.ixlaren.drop.ui.rules.setups

/** The quick setups in the order the new-rule page lists them, each with its [title]. */
enum class SetupId(val title: String) {
    Nudity("Cover nudity"),
    Words("Cover words"),
    Spirals("Spirals"),
    Affirmations("Affirmations"),
}

/** What starts an affirmation task: a timer, listed words, or nudity. */
enum class AffirmWhen(val label: String) { Timer("timer"), Words("words"), Nudity("nudity") }

/** What a spiral setup runs on: always, on words, or on nudity. */
enum class SpiralMode(val label: String) { Always("always"), Words("words"), Nudity("nudity") }
