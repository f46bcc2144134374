package com.ixlaren.drop.ui.rules.editor

import androidx.compose.foundation.ScrollState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInParent

/**
 * Positions of the editor sections, recorded as they are laid out.
 *
 * @property tops Recorded tops.
 */
class SectionAnchors {
    /**
     * Filled by the position callbacks, not by this class, and empty until a section has been laid
     * out.
     */
    val tops = HashMap<RuleSection, Int>()

    /** Modifier that reports where [[section]] is laid out. */
    // A new callback and modifier are created on every call.
    fun at(section: RuleSection): Modifier = Modifier.onGloballyPositioned { tops[section] = it.positionInParent().y.toInt() }

    /** Scrolls [state] to the recorded top of [section]; a section not yet laid out stays put. */
    suspend fun scrollTo(state: ScrollState, section: RuleSection) {
        tops[section]?.let { state.animateScrollTo(it) }
    }
}
