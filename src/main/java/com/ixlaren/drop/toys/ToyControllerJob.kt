/*
 * Runs one background task for a ToyController, chosen by step: collecting settings, reapplying
 * config on each service-running emission, watching a mapped settings flow, or otherwise awaiting
 * one wake signal.
 */
package com.ixlaren.drop.toys

import com.ixlaren.drop.data.SettingsRepositoryImpl
import com.ixlaren.drop.ui.SettingsMapFlow
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.distinctUntilChanged

/** Background jobs of [ToyController], selected by [step]. */
internal class ToyControllerJob(
    private val ctl: ToyController,
    private val step: Int,
) {
    suspend fun run() {
        when (step) {
            0 -> {
                // Lets the settings collector tell the first emission apart.
                val first = Ref.BooleanRef()
                first.element = true
                (ctl.settings as SettingsRepositoryImpl).settings.collect(
                    ToyControllerSettingsCollector(first, ctl, 0)
                )
            }
            1 -> ctl.serviceRunning.collect(ToyControllerCollector(ctl, 0))
            // Consecutive equal mapped values are dropped, so the step-1 collector rechecks
            // shockers only when the mapped result changes.
            2 -> SettingsMapFlow((ctl.settings as SettingsRepositoryImpl).settings, 16)
                .distinctUntilChanged()
                .collect(ToyControllerCollector(ctl, 1))
            else -> ctl.wake.receive()
        }
    }
}
