/*
 * Callable used as a button handler that does one of three jobs, chosen by kind: 0 turns on every
 * listed effect that is off, 1 turns off every one that is on, and any other kind checks and saves
 * the effect being edited. A caller passes only the constructor arguments its kind reads and
 * leaves the rest null; a required one left null throws at its !! when the handler is invoked.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.model.DropEffectFile
import com.ixlaren.drop.core.model.EffectSpec
import com.ixlaren.drop.core.model.toParams
import com.ixlaren.drop.core.model.typeName
import com.ixlaren.drop.ui.DropAppActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class EffectAction(
    private val kind: Int,
    private val before: (() -> Unit)? = null,
    private val list: List<PickableEffect>? = null,
    private val actions: DropAppActions? = null,
    private val scope: CoroutineScope? = null,
    private val stateFilter: MutableState<LibraryState?>? = null,
    private val kept: MutableState<Set<String>>? = null,
    private val overrides: State<Map<String, JsonElement>>? = null,
    private val file: DropEffectFile? = null,
    private val onSave: ((DropEffectFile) -> Unit)? = null,
    private val message: MutableState<String?>? = null,
    private val editing: MutableState<DropEffectFile?>? = null,
    private val spec: State<EffectSpec?>? = null,
    private val nameState: State<String>? = null,
    private val keptNames: State<Set<String>>? = null,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                // before runs first, so the caller's sheet closes before the change is applied;
                // controllable is null, so control settings are untouched.
                before!!()
                applyAll(
                    list!!, actions!!, scope!!, stateFilter!!, kept!!, overrides!!, "On",
                    { !it.enabled }, true, null,
                )
            }

            1 -> {
                before!!()
                applyAll(
                    list!!, actions!!, scope!!, stateFilter!!, kept!!, overrides!!, "Off",
                    { it.enabled }, false, null,
                )
            }

            else -> {
                // The spec is read once, so the null check and the build below see the same value.
                val built = spec!!.value
                when {
                    nameState!!.value.isBlank() -> message!!.value = "Name the effect before saving."

                    built == null -> message!!.value = "This effect type has no editor."

                    else -> {
                        // An edited file keeps its existing version and a new one starts at 1; the
                        // name is trimmed, so "  Glow " is saved and checked as "Glow".
                        val candidate = DropEffectFile(
                            version = file?.version ?: 1,
                            type = typeName(built),
                            name = nameState.value.trim(),
                            params = built.toParams(),
                        )
                        if (file == null && candidate.name in keptNames!!.value) {
                            // A new effect reusing an existing name waits for confirmation
                            editing!!.value = candidate
                        } else {
                            onSave!!(candidate)
                        }
                    }
                }
            }
        }
    }
}
