/*
 * Handles flow emissions for a ToyController: step 0 reapplies its config on every value, and step
 * 1 reacts to a Boolean.
 */
package com.ixlaren.drop.toys

import com.ixlaren.drop.capture.OneAppCaptureBlock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/** Flow collectors of [ToyController], selected by [step]. */
internal class ToyControllerCollector(
    private val ctl: ToyController,
    private val step: Int,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        when (step) {
            0 -> ctl.applyConfig()
            1 -> {
                // The value must be a Boolean; on true, the capture block runs on openShock's io
                // context only when its shocker list is null or empty.
                if (value as Boolean) {
                    val sz = ctl.openShock?.shockers?.value
                    if (sz.isNullOrEmpty()) {
                        ctl.openShock?.let {
                            withContext(it.io) { OneAppCaptureBlock(it).invoke(this) }
                        }
                    }
                }
            }
        }
    }
}
