/*
 * Draws one entry of a lazy rules list by taking the rule at the item index and handing it to
 * ManualRow, along with the profile's zone names, effect sets, variables, settings and a fire
 * check. Four callbacks (run, actions, model, delete) are held in the composer's remembered slots
 * in that fixed order. Each is rebuilt only when an object it captures changes, so these reads
 * must keep the same order in every composition. The incoming changed bits decide whether the body
 * runs or the previous output is kept.
 */
package com.ixlaren.drop.ui.rules

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.ixlaren.drop.core.data.SettingsRepository
import com.ixlaren.drop.core.model.Profile
import com.ixlaren.drop.core.model.Rule
import com.ixlaren.drop.ui.DropAppActions
import okhttp3.internal.http2.Http2Connection

// Item content of the manual rules list: one ManualRow per rule.
internal class ManualTabItemRow(
    private val items: List<Rule>,
    private val settings: SettingsRepository.Settings,
    private val profile: Profile,
    private val context: Context,
    private val actions: DropAppActions,
    private val vm: RulesViewModel,
    private val sessionOn: State<Boolean>,
    private val deleteRule: MutableState<Rule?>,
) : kotlin.jvm.functions.Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        manualItems: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        var dirty = changed
        // When the caller left the scope's bits (1–2) unset, the composer is asked instead: 0b0100
        // marks the scope changed and 0b0010 unchanged.
        if (changed and 0b0110 == 0) {
            dirty = dirty or if (composer.changed(manualItems)) 0b0100 else 0b0010
        }
        // The index gets the same check in bits 4–5; for example, changed = 0 with an unchanged
        // index adds 0b00010000.
        if (changed and 0b00110000 == 0) {
            dirty = dirty or if (composer.changed(index)) 0b00100000 else 0b00010000
        }
        // The body is skipped only when the masked bits equal 0b10010010, meaning scope and index
        // are unchanged and bit 7 is set; the low bit is passed on as the force flag.
        if (composer.shouldExecute(dirty and 0b10010011 != 0b10010010, dirty and 0b00000001)) {
            // This throws if index is outside items, so items must match the list's item count.
            val r = items[index]
            composer.startReplaceGroup(1443722006)
            // Only the first row (index 0) is marked as host.
            val host = index == 0
            val zoneNames = profile.zones.keys
            val effectSets = profile.effectSets
            val variables = profile.variables
            // Reading sessionOn.value during composition makes this row recompose when the session
            // state changes.
            val fires = canFire(sessionOn.value, r)
            val onRun = run {
                // Using `or` rather than `||` means both changedInstance calls always run, which
                // keeps the composer's slots aligned between compositions.
                val invalid = composer.changedInstance(context) or composer.changedInstance(r)
                var value = composer.rememberedValue()
                // Composer.Empty means nothing is stored yet, as on the first composition of this
                // row.
                if (invalid || value === Composer.Empty) {
                    value = Http2Connection.ReaderRunnable(context, r, 7).also {
						composer.updateRememberedValue(it)
					}
                }
                value as kotlin.jvm.functions.Function0<Unit>
            }
            val onActions = run {
                val invalid = composer.changedInstance(actions) or composer.changedInstance(r)
                var value = composer.rememberedValue()
                if (invalid || value === Composer.Empty) {
                    value = Http2Connection.ReaderRunnable(actions, r, 8).also {
						composer.updateRememberedValue(it)
					}
                }
                value as kotlin.jvm.functions.Function0<Unit>
            }
            val onModel = run {
                val invalid = composer.changedInstance(vm) or composer.changedInstance(r)
                var value = composer.rememberedValue()
                if (invalid || value === Composer.Empty) {
                    value = StepFieldsLambda(
                        vm,
                        r,
                        1,
                    ).also { composer.updateRememberedValue(it) }
                }
                value as kotlin.jvm.functions.Function1<Rule, Unit>
            }
            val onDelete = run {
                // Only r is checked here; deleteRule is captured when the callback is built.
                val invalid = composer.changedInstance(r)
                var value = composer.rememberedValue()
                if (invalid || value === Composer.Empty) {
                    value = Http2Connection.ReaderRunnable(
                        r,
                        deleteRule,
                        9,
                    ).also {
						composer.updateRememberedValue(it)
					}
                }
                value as kotlin.jvm.functions.Function0<Unit>
            }
            // Passing `$changed` = 0 makes ManualRow compare every argument itself.
            ManualRow(
                rule = r,
                host = host,
                settings = settings,
                profileZones = zoneNames,
                profileEffectSets = effectSets,
                profileVariables = variables,
                canFire = fires,
                onRun = onRun,
                onActions = onActions,
                onModel = onModel,
                onDelete = onDelete,
                `$composer` = composer,
                `$changed` = 0,
            )
            composer.endReplaceGroup()
        } else {
            // Skipping keeps the row's previous output unchanged.
            composer.skipToGroupEnd()
        }
    }
}
