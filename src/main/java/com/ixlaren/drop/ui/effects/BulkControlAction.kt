/*
 * Bulk action for the Set all sheet that first runs before, which closes the sheet, and then hands
 * the given effects to applyAll with a predicate and target values that depend on kind. Kind 0
 * picks effects whose type passes ControllableFx.capable and that controllable(excluded, it)
 * rejects, then sets them on and controllable. Any other kind picks capable effects whose name is
 * not in excluded and marks them not controllable, leaving on/off untouched.
 */
package com.ixlaren.drop.ui.effects

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.effects.ControllableFx
import com.ixlaren.drop.ui.DropAppActions
import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonElement

internal class BulkControlAction(
    private val before: () -> Unit,
    private val excluded: Set<String>,
    private val list: List<PickableEffect>,
    private val actions: DropAppActions,
    private val scope: CoroutineScope,
    private val stateFilter: MutableState<LibraryState?>,
    private val kept: MutableState<Set<String>>,
    private val overrides: State<Map<String, JsonElement>>,
    private val kind: Int,
) : () -> Unit {
    override fun invoke() {
        when (kind) {
            0 -> {
                before()
                applyAll(
                    list, actions, scope, stateFilter, kept, overrides, "Controllable",
                    { ControllableFx.capable(it.type) && !controllable(excluded, it) }, true, true,
                )
            }

            else -> {
                before()
                applyAll(
                    list, actions, scope, stateFilter, kept, overrides, "Not controllable",
                    { ControllableFx.capable(it.type) && it.name !in excluded }, null, false,
                )
            }
        }
    }
}
