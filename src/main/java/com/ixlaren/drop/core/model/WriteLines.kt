package com.ixlaren.drop.core.model

/**
 * No defaults; the constructor accepts any string for pick and retry without checking it.
 */
data class WriteLines(
    val font: String,
    override val phrases: List<String>,
    val pick: String,              // "line" | "task"
    val times: Int,
    val caseMatch: Boolean,
    val retry: String,             // "off" | "line" | "all"
    override val colour: HexColor,
    override val blur: Float,
    override val textColour: HexColor
) : EffectSpec.AnswerCover {
    /**
     * These list the values pick and retry are meant to hold.
     */
    companion object {
        val PICKS = listOf("line", "task")
        val RETRIES = listOf("off", "line", "all")
    }
}
