package com.ixlaren.drop.ui.onboarding

import androidx.compose.runtime.MutableState

import com.ixlaren.drop.core.model.Phrase

internal class PhraseChipCommit(
    private val list: List<Phrase>,
    private val phrase: Phrase?,
    private val function: (List<Phrase>) -> Unit,
    private val checking: MutableState<String>,
    private val linkSince: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        val s = checking
        // Whitespace is trimmed before the duplicate check, so " ab " matches an existing "ab" and
        // is not added.
        val text = s.value.trim()
        if (text.isNotEmpty()) {
            // A pattern that is already in the list is not added twice.
            if (list.isNotEmpty()) {
                for (existing: Phrase in list) {
                    if (existing.pattern == text) {
                        s.value = ""
                        linkSince.value = false
                        return
                    }
                }
            }
            // An existing phrase keeps its other fields with the new pattern; without one a fuzzy
            // phrase is built.
            function(list + (phrase?.copy(pattern = text) ?: Phrase.fuzzy(text)))
        }
        // The input is cleared and linkSince reset even when the text was blank.
        s.value = ""
        linkSince.value = false
    }
}
