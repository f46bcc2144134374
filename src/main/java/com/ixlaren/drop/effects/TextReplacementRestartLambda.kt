/*
 * Holds the arguments of one TextReplacementLayer call and, when invoked with a composer, calls
 * TextReplacementLayer again with the same arguments. The first changed-flags word gets bit 0x1
 * set before it passes through AnchoredGroupPath.updateChangedFlags, while the second passes
 * through unaltered.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.AnchoredGroupPath
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Rect
import com.ixlaren.drop.core.capture.DetectionFrame
import com.ixlaren.drop.core.engine.MatchedText
import com.ixlaren.drop.core.model.TextReplacementSpec

/** Re-invokes [TextReplacementLayer] with the captured arguments when its composition restarts. */
class TextReplacementRestartLambda(
    private val spec: TextReplacementSpec,
    private val bounds: (() -> Rect?)?,
    private val progress: () -> Float,
    private val matched: () -> MatchedText?,
    private val time: State<Float>,
    private val frame: () -> DetectionFrame?,
    private val instance: Long,
    private val startOffset: Float,
    private val forcePaused: Boolean,
    private val animate: Boolean,
    private val content: (Composer, Int) -> Unit,
    private val changed: Int,
    private val changed1: Int
) : Function2<Composer, Int, Unit> {
    /**
     * The argument order must match TextReplacementLayer's parameter list, with the composer
     * placed after content and before the two flag words.
     */
    override fun invoke(composer: Composer, force: Int) {
        TextReplacementLayer(
            spec,
            bounds,
            progress,
            matched,
            time,
            frame,
            instance,
            startOffset,
            forcePaused,
            animate,
            content,
            composer,
            AnchoredGroupPath.updateChangedFlags(changed or 0x1),
            AnchoredGroupPath.updateChangedFlags(changed1),
        )
    }
}
