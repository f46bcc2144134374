package com.ixlaren.drop.ui.rules

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.ixlaren.drop.effects.ControllableFx
import com.ixlaren.drop.ui.components.EffectTile
import com.ixlaren.drop.ui.components.Tone
import com.ixlaren.drop.ui.effects.EffectPreview
import com.ixlaren.drop.ui.effects.PickableEffect

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Tile of one effect in the effects list: enable toggle, risk badge and,
 *  for remotely controllable effects, a setup section. */
@Composable
internal fun EffectRowLambda(
    fx: PickableEffect,
    showRisk: Boolean,
    setEnabled: State<suspend (PickableEffect, Boolean) -> Unit>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    openName: MutableState<String?>,
    remote: Boolean,
    remoteTypes: Set<String>
) {
    // Only types ControllableFx reports as capable get a setup section.
    val setup: (@Composable () -> Unit)? = if (ControllableFx.capable(fx.type)) {
        { RemoteFxSetup(fx, remote, scope, remoteTypes, busy, error) }
    } else {
        null
    }
    // Clicking the open tile closes it and clicking any other tile replaces it, so at most one
    // tile is open.
    EffectTile(
        fx.label,
        preview = { EffectPreview(fx.name, null, Modifier.fillMaxSize()) },
        badge = if (showRisk && fx.risky) "high risk" to Tone.Err else null,
        enabled = fx.enabled,
        onToggle = remember(setEnabled, scope, fx) {
            { on: Boolean ->
                scope.launch {
                    busy.value = true
                    // Success stores null, clearing an earlier error; a failure stores its
                    // message, or its description when it has no message.
                    try {
                        setEnabled.value(fx, on)
                        error.value = null
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        error.value = e.message ?: e.toString()
                    } finally {
                        // Reached even when setEnabled throws or the coroutine is cancelled.
                        busy.value = false
                    }
                }
            }
        },
        selected = fx.name == openName.value,
        onClick = remember(fx) {
            { openName.value = if (openName.value == fx.name) null else fx.name }
        },
        setup = setup
    )
}
