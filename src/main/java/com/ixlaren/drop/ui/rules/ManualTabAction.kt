/*
 * Runs one of three actions chosen by classId: stopping a fired rule through the engine runtime,
 * opening an empty sequence editor overlay, or making a null-filled array as long as a flow array.
 */
package com.ixlaren.drop.ui.rules

import kotlinx.coroutines.flow.Flow

class ManualTabAction(
    val classId: Int,
    val entry: Any?
) : Function0<Any?> {


    override fun invoke(): Any? {

        when (classId) {
            0 -> com.ixlaren.drop.core.service.EngineGateway.runtime?.stopRule((entry as com.ixlaren.drop.core.service.FireLog.Fired).ruleId)
            1 -> (entry as com.ixlaren.drop.ui.DropAppActions).overlay.value = com.ixlaren.drop.ui.Overlay.SequenceEdit(null)
            else -> return arrayOfNulls<kotlin.Pair<*, *>>((entry as Array<Flow<*>>).size)
        }
        return kotlin.Unit

    }

}
