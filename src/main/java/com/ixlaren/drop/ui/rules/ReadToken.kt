package com.ixlaren.drop.ui.rules

// A piece of a read-out line: either a chip pill or plain text.
internal interface ReadToken {
    /**
     * A chip drawn as a pill.
     */
    data class Pill(val chip: ReadChip) : ReadToken

    /**
     * Plain text carrying no chip.
     */
    data class Word(val text: String) : ReadToken
}
