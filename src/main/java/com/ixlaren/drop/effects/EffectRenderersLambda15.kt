/*
 * Holds five composable content lambdas, picked by classId, each called with a scope, a composer
 * and a changed-flags Int. The captured text is the only data they use. Branch 0 sizes text to fit
 * a constrained box, branches 1 and 2 add optional text under a column, branch 3 shows a signed-in
 * row, and the last branch draws a verb icon looked up by text. Every branch either emits its
 * content or, when the composer allows, skips to the end of its group.
 */
package com.ixlaren.drop.effects

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.BoxWithConstraintsScopeImpl
import androidx.compose.foundation.layout.ColumnScopeInstance
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicText
import androidx.compose.material3.Text
import androidx.compose.runtime.ComposerImpl
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ixlaren.drop.ui.components.FrostRow
import com.ixlaren.drop.ui.control.Dc
import com.ixlaren.drop.ui.control.DcText
import com.ixlaren.drop.ui.rules.editor.VERBS_BY_TAG
import com.ixlaren.drop.ui.rules.editor.VerbIcon
import com.ixlaren.drop.ui.theme.FrostSans

class EffectRenderersLambda15(
    val text: String,
    val classId: Int,
) : (Any, Any, Any) -> Unit {
    override fun invoke(p1: Any, p2: Any, p3: Any) {
        // p3 holds the changed flags. Branch 0 may add scope bits to it before deciding whether to
        // skip.
        var `$changed` = p3 as Int
        when (classId) {
            0 -> {
                val scope = p1 as BoxWithConstraintsScopeImpl
                val `$composer` = p2 as ComposerImpl
                val constraints = scope.constraints
                // When the scope's bits are unset, record 4 if the composer reports the scope as
                // changed, and 2 if not.
                if ((`$changed` and 6) == 0) {
                    `$changed` = `$changed` or if ((`$composer`.changed(scope))) 4 else 2
                }
                // The body runs unless the flags mark the inputs unchanged and the composer
                // permits skipping. In that case skipToGroupEnd keeps what was emitted before.
                if (`$composer`.shouldExecute((`$changed` and 19) != 18, `$changed` and 1)) {
                    // Monospace glyphs are ~0.62 em wide: fit the text into 92 % of
                    // the width, capped at 70 % of the height.
                    val max = constraints.maxWidth.toFloat()
                    // Worked example for a 300x100 box and 10 characters: fit = 276 / 6.2 ≈ 44.5,
                    // maxH = 70, so the font is about 44.5 px.
                    val maxH = constraints.maxHeight * 0.7f
                    // Empty text counts as one character, so the division below never divides by
                    // zero.
                    val chars = text.length.coerceAtLeast(1)
                    val fit = (max * 0.92f) / (chars * 0.62f)
                    val sizePx = minOf(maxH, fit)
                    // Below 4 px nothing is drawn. Each branch opens its own replace group key so
                    // the composer can tell the two layouts apart.
                    if (sizePx < 4f) {
                        `$composer`.startReplaceGroup(1001298012)
                    } else {
                        `$composer`.startReplaceGroup(1010111591)
                        // The pixel size becomes sp through the current density, so the fit
                        // computed in pixels still holds.
                        BasicText(
                            text = text,
                            style = TextStyle(
                                color = Color.White,
                                fontSize = with(LocalDensity.current) { sizePx.toSp() },
                                fontWeight = FontWeight.Bold,
                                fontFamily = FontFamily.Monospace,
                                textAlign = TextAlign.Center,
                            ),
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                    // Closes whichever replace group the branch above opened; both paths rely on
                    // this single call.
                    `$composer`.endReplaceGroup()
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            1 -> {
                val scope = p1 as ColumnScopeInstance
                val `$composer` = p2 as ComposerImpl
                if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                    // Empty text still opens and closes a group of its own, so each outcome has
                    // its own group key.
                    if (text.isNotEmpty()) {
                        `$composer`.startReplaceGroup(-1687513750)
                        DcText(
                            text = text,
                            modifier = Modifier.padding(top = 6.dp),
                        )
                        `$composer`.endReplaceGroup()
                    } else {
                        `$composer`.startReplaceGroup(-775589694)
                        `$composer`.endReplaceGroup()
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            2 -> {
                val scope = p1 as ColumnScopeInstance
                val `$composer` = p2 as ComposerImpl
                if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                    // The fixed headline always shows; the captured text follows it only when
                    // non-empty.
                    Text(
                        text = "Live now on Sub Control",
                        modifier = Modifier.padding(top = 4.dp),
                        color = Dc.Hi,
                        style = FrostSans.styles.body.copy(
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                        ),
                    )
                    if (text.isNotEmpty()) {
                        `$composer`.startReplaceGroup(2038359154)
                        DcText(
                            text = text,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                        `$composer`.endReplaceGroup()
                    } else {
                        `$composer`.startReplaceGroup(-1238784486)
                        `$composer`.endReplaceGroup()
                    }
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            3 -> {
                val scope = p1 as ColumnScopeInstance
                val `$composer` = p2 as ComposerImpl
                if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                    // Shows text as the value of a final row with an empty trailing slot.
                    FrostRow(
                        label = "Signed in as",
                        value = text,
                        trailing = {},
                        isLast = true,
                    )
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }

            else -> {
                val scope = p1 as BoxScope
                val `$composer` = p2 as ComposerImpl
                if (`$composer`.shouldExecute((`$changed` and 17) != 16, `$changed` and 1)) {
                    // getValue throws NoSuchElementException when text is not a key of
                    // VERBS_BY_TAG, so text must be a known tag.
                    VerbIcon(
                        verb = VERBS_BY_TAG.getValue(text),
                        modifier = Modifier.size(28.dp),
                    )
                } else {
                    `$composer`.skipToGroupEnd()
                }
            }
        }
    }
}
