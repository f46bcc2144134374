package com.ixlaren.drop.core.model

/**
 * Defaults give a single phrase, with caseMatch and retry both off unless set.
 */
data class TypeToUnlock(
    override val phrases: List<String> = listOf("i will behave"),
    override val colour: HexColor = HexColor("#0a081099"),
    override val blur: Float = 24f,
    override val textColour: HexColor = HexColor("#ffffff"),
    override val font: String = "pixel",
    val caseMatch: Boolean = false,
    val retry: Boolean = false
) : EffectSpec.AnswerCover
