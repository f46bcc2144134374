/*
 * Bundles many small UI callbacks into one no-argument function. classId picks the work, and three
 * captured slots supply the state, view models and callbacks that the work uses. Each branch casts
 * the slots to the types it needs, so whoever creates the function must fill the slots in the
 * order that classId expects. Branches write Compose state, call a callback or launch view model
 * work, and every branch yields Unit.
 */
package com.ixlaren.drop.ui.rules

import androidx.compose.runtime.MutableState
import androidx.lifecycle.viewModelScope
import com.ixlaren.drop.market.ListingUpdate
import com.ixlaren.drop.ui.settings.SettingsViewModel
import kotlinx.coroutines.launch

/**
 * The primary constructor's parameter order is classId, slot0, slot2, slot1, so a caller passing
 * positional arguments must put the third object before the second.
 */
class ManualTabLambda5(
    val classId: Int,
    val slot0: Any?,
    val slot2: Any?,
    val slot1: Any?,
    z: Boolean
) : Function0<Any?> {

    /**
     * Builds the purge callback for classId 12. The model goes to slot0, the nullable selected id
     * to slot2 and the current id to slot1, which matches the casts in that branch.
     */
    constructor(
        state: MutableState<Long?>,
        model: SettingsViewModel,
        state1: MutableState<Long>
    ) : this(12, model, state, state1, false)

    /**
     * Takes the slots in their natural order and rearranges them for the primary constructor.
     */
    constructor(slot0: Any?, slot1: Any?, slot2: Any?, classId: Int) : this(classId, slot0, slot2, slot1, false)

    override fun invoke(): Any? {

        when (classId) {
            0 -> {
                val arg0 = slot0 as FireGate
                val arg1 = slot1 as Function0<*>
                val arg2 = slot2 as MutableState<Any?>
                // Allowed clears any hint on display and then runs the action. Denied keeps the
                // action from running and stores its hint for display.
                when (arg0) {
                    is FireGate.Allowed -> {
                        arg2.value = null
                        arg1.invoke()
                    }
                    is FireGate.Denied -> arg2.value = arg0.hint
                }
                return kotlin.Unit
            }
            1 -> {
                val arg0 = slot0 as com.ixlaren.drop.core.model.ProfileMeta
                val arg1 = slot1 as androidx.activity.compose.ManagedActivityResultLauncher<kotlin.String, *>
                val arg2 = slot2 as MutableState<Any?>
                // Records the profile id before the picker launches, so the state already holds it
                // when the picker's result comes back.
                arg2.value = arg0.id
                // Title-derived default file name.
                val base = arg0.displayTitle().lowercase(java.util.Locale.US)
                    .replace(Regex("[^a-z0-9._ -]+"), "").trim()
                // Example: the title "My Shop!" becomes "my shop.subcontrol". A title with no
                // allowed characters falls back to "profile.subcontrol".
                arg1.launch("${base.ifEmpty { "profile" }}.subcontrol")
                return kotlin.Unit
            }
            2 -> {
                val arg0 = slot0 as com.ixlaren.drop.ui.profiles.ProfilesViewModel
                val arg1 = slot1 as com.ixlaren.drop.core.model.ProfileMeta
                val arg2 = slot2 as androidx.compose.runtime.State<kotlin.collections.List<ListingUpdate>>
                // Apply the pending listing update for this profile, if there is one.
                val u = arg2.value.firstOrNull { it.profileId == arg1.id }
                // Only the first matching update is applied, and nothing is launched when there is
                // no match. The work runs in the view model's scope, not the composition's.
                if (u != null) arg0.viewModelScope.launch {
                    arg0.applyUpdate(u)
                }
                return kotlin.Unit
            }
            3 -> {
                val arg0 = slot0 as com.ixlaren.drop.ui.settings.SettingsViewModel
                val arg1 = slot1 as com.ixlaren.drop.capture.nsfw.NsfwModel
                val arg2 = slot2 as kotlin.jvm.functions.Function1<kotlin.String, *>
                val id = arg1.id
                // Persist the choice (applies after a restart) and fetch the model so it's ready,
                // then clear the current fit notice.
                arg0.update { it.copy(nsfwActiveId = id) }
                arg0.downloadModel(id)
                com.ixlaren.drop.market.NsfwFitNotices._current.value = null
                arg2.invoke("Switched to ${arg1.label}. Applies after a restart.")
                return kotlin.Unit
            }
            4 -> {
                val arg0 = slot0 as com.ixlaren.drop.core.model.Rule?
                val arg1 = slot1 as Function0<*>
                val arg2 = slot2 as androidx.compose.runtime.MutableState<kotlin.Any?>
                // A null rule clears the state. Otherwise the callback runs and the state is left
                // unchanged.
                if (arg0 == null) arg2.value = null else arg1.invoke()
                return kotlin.Unit
            }
            5 -> {
                (slot0 as com.ixlaren.drop.ui.rules.RulesViewModel).deleteRule(
                    slot1 as kotlin.String,
                    (slot2 as com.ixlaren.drop.core.model.Rule).id
                )
                return kotlin.Unit
            }
            6 -> {
                val arg0 = slot0 as kotlin.collections.ArrayList<*>
                val arg1 = slot1 as com.ixlaren.drop.ui.rules.editor.OcclusionProblem
                val arg2 = slot2 as androidx.compose.runtime.MutableState<kotlin.Any?>
                // Steps whose index lies in the problem's stage switch to the AfterPrevious start
                // mode, and the other steps pass through unchanged. Example: a stage holding 1 and
                // 2 turns steps [a, b, c] into [a, b', c'].
                arg2.value = arg0.mapIndexed { i, step ->
                    val s = step as com.ixlaren.drop.core.model.DoStep
                    if (i in arg1.stage) com.ixlaren.drop.ui.rules.editor.withStart(
                        s,
                        com.ixlaren.drop.core.model.StartMode.AfterPrevious
                    ) else s
                }
                return kotlin.Unit
            }
            7 -> {
                val arg0 = slot0 as com.ixlaren.drop.ui.rules.RulesViewModel
                // Unlike most branches, this one reads the rule name from slot2 and the callback
                // from slot1.
                val arg1 = slot2 as kotlin.String
                val arg2 = slot1 as kotlin.jvm.functions.Function0<*>
                // Every rule with that name loses its kind and its cooldown. Actions that are not
                // DoStep become null entries instead of being dropped.
                arg0.mutateFor(
                    { it.name == arg1 }
                ) { rule ->
                    rule.copy(
                        kindId = null,
                        actions = rule.actions.map { it as? com.ixlaren.drop.core.model.DoStep },
                        cooldownMs = null
                    )
                }
                arg2.invoke()
                return kotlin.Unit
            }
            8 -> {
                val arg0 = slot0 as com.ixlaren.drop.ui.rules.RulesViewModel
                val arg1 = slot1 as kotlin.String
                val arg2 = slot2 as com.ixlaren.drop.ui.DropAppActions
                arg0.mutateFor({ it.name == arg1 }) { rule ->
                    val guidance = rule.kindId?.let { arg2.activeGuidance[it] }
                    // Add the guided pre-fire steps to the rule.
                    rule.copy(
                        actions = com.ixlaren.drop.ui.rules.blindPreFireActions(
                            rule.actions,
                            multiProfile = guidance?.siteTrust?.needsLogin == false,
                            hasBlindFlow = guidance?.flows?.any { it.id == "blind" } == true,
                            cover = guidance?.cover,
                        )
                    )
                }
                return kotlin.Unit
            }
            9 -> {
                val arg0 = slot0 as kotlin.String
                val arg1 = slot1 as kotlin.String
                val arg2 = slot2 as kotlin.jvm.functions.Function1<kotlin.Any?, *>
                // Equal strings do nothing. Otherwise the callback receives a new default step
                // built from slot0 with empty lists.
                if (arg0 != arg1) arg2.invoke(com.ixlaren.drop.ui.rules.editor.defaultStep(emptyList(), emptyList(), arg0))
                return kotlin.Unit
            }
            10 -> {
                val arg0 = slot0 as kotlin.jvm.functions.Function1<kotlin.Any?, *>
                val arg1 = slot1 as com.ixlaren.drop.core.model.DoStep.If
                val arg2 = slot2 as kotlin.collections.List<*>
                // Appends one default "seen" test after the If's existing tests and passes the
                // copy to the callback.
                arg0.invoke(arg1.copy(of = arg1.of + com.ixlaren.drop.ui.rules.editor.defaultTest("seen", null, arg2)))
                return kotlin.Unit
            }
            11 -> {
                val arg0 = slot0 as kotlin.jvm.functions.Function1<kotlin.collections.List<com.ixlaren.drop.core.model.Phrase>, *>
                val arg1 = slot1 as kotlin.collections.List<com.ixlaren.drop.core.model.Phrase>
                val arg2 = slot2 as com.ixlaren.drop.core.model.Phrase
                // List minus removes only the first equal phrase, so any later duplicates stay.
                arg0.invoke(arg1 - arg2)
                return kotlin.Unit
            }
            12 -> {
                val arg0 = slot2 as androidx.compose.runtime.MutableState<kotlin.Long?>
                val arg1 = slot0 as SettingsViewModel
                val arg2 = slot1 as androidx.compose.runtime.State<kotlin.Long>
                arg0.value?.let { arg: Long ->
                    arg1.viewModelScope.launch {
                        arg1.purge(arg)
                    }
                    // This check runs right after the purge is launched, not after the purge
                    // finishes. Example: a selected id of 5 with a current id of 5 clears the
                    // selection, while a selected id of 5 with a current id of 7 keeps it.
                    if (arg == arg2.value) arg0.value = null
                }
                return kotlin.Unit
            }
            13 -> {
                val arg0 = slot0 as androidx.compose.runtime.snapshots.SnapshotStateList<kotlin.Any?>
                val arg1 = slot1 as androidx.compose.runtime.MutableIntState
                val arg2 = slot2 as androidx.compose.runtime.State<kotlin.jvm.functions.Function0<kotlin.Any?>?>
                val onBackground = arg2.value
                // The hand-off needs a positive depth, a stack no deeper than that depth, and a
                // callback. Example: at depth 2, two entries hand off, while three entries pop the
                // last one. An empty stack with no hand-off is left unchanged.
                if (arg1.intValue > 0 && arg0.size <= arg1.intValue && onBackground != null) {
                    // At the root depth: clear the whole stack and hand off to the background
                    // callback instead of popping a single entry.
                    arg0.clear()
                    arg1.intValue = 0
                    onBackground()
                } else if (arg0.isNotEmpty()) arg0.removeAt(arg0.lastIndex)
                return kotlin.Unit
            }
        }
        // Any classId outside 0 to 13 authenticates through the integrations view model.
        return run {
            val arg0 = slot0 as com.ixlaren.drop.ui.settings.integrations.IntegrationsViewModel
            val context = slot1 as android.content.Context
            val arg1 = slot2 as androidx.compose.runtime.MutableState<kotlin.Any?>
            // The result callback clears the state in slot2 and shows the message as a short
            // toast.
            val onResult = { message: kotlin.String ->
                arg1.value = null
                android.widget.Toast.makeText(context, message, android.widget.Toast.LENGTH_SHORT).show()
            }
            arg0.viewModelScope.launch {
                arg0.authenticate(onResult)
            }
            kotlin.Unit
        }

    }

}
