/*
 * Wraps a TextDynamicsLayer call as a function object taking a composer and an int. It replays
 * captured arguments and changed flags into that call.
 */
package com.ixlaren.drop.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.updateChangedFlags
import com.ixlaren.drop.core.model.TextDynamicsSpec

public class TextDynamicsLayerComposableLambda(
  private val spec: TextDynamicsSpec,
  private val onTap: () -> Unit,
  private val onHold: () -> Unit,
  private val onRelease: () -> Unit,
  private val state: State<Boolean>,
  private val onComplete: () -> Unit,
  private val timeMillis: Long,
  private val strength: Float,
  private val animate: Boolean,
  private val visible: Boolean,
  private val content: @Composable () -> Unit,
  private val `$changed`: Int,
  private val `$changed1`: Int,
) : Function2<Composer, Int, Unit> {
  /**
   * The force argument is ignored; the captured flags decide what gets recomposed.
   */
  public override operator fun invoke(composer: Composer, force: Int) {
    // ORing in bit 0 marks this call as forced under Compose's changed-flag convention, and
    // updateChangedFlags adapts both masks before they are passed on.
    val `$dirty` = updateChangedFlags(`$changed` or 0b0000_0000_0000_0000_0000_0000_0000_0001)
    val `$dirty1` = updateChangedFlags(`$changed1`)
    TextDynamicsLayer(
      spec = spec,
      onTap = onTap,
      onHold = onHold,
      onRelease = onRelease,
      state = state,
      onComplete = onComplete,
      timeMillis = timeMillis,
      strength = strength,
      animate = animate,
      visible = visible,
      content = content,
      `$composer` = composer,
      `$changed` = `$dirty`,
      `$changed1` = `$dirty1`,
    )
  }
}
