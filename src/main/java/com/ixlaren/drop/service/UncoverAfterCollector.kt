package com.ixlaren.drop.service

import com.ixlaren.drop.core.engine.EngineRuntime
import kotlinx.coroutines.flow.FlowCollector

/** Collect uncover after value and dispatch to engine on every change. */
internal class UncoverAfterCollector(private val runtime: EngineRuntime) : FlowCollector<Number> {
    override suspend fun emit(value: Number) {
        // toInt truncates fractions, e.g. 2.9 becomes 2.
        val uncoverAfter = value.toInt()
        runtime.uncoverAfter = uncoverAfter
        // trySend never suspends; if the send fails, the command is dropped.
        runtime.commands.trySend(EngineRuntime.Command.SetUncoverAfter(uncoverAfter))
    }
}
