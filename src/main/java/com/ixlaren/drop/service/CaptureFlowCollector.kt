package com.ixlaren.drop.service

import com.ixlaren.drop.capture.ScreenCaptureSource
import com.ixlaren.drop.core.model.DropRect
import kotlinx.coroutines.flow.FlowCollector

/**
 * classId picks the flow handled: 0 interval, 1 cover regions, 2 takeover, 3 heartbeat, else
 * content-hidden.
 */
internal class CaptureFlowCollector(private val source: ScreenCaptureSource, private val classId: Int) : FlowCollector<Any?> {
    @Suppress("UNCHECKED_CAST")
    override suspend fun emit(value: Any?) {
        when (classId) {0 -> {
        (value as Number).toLong().let { intervalMs ->
            source.demandIntervalMs = intervalMs
            // The worker reads demandIntervalMs when the post runs, so it takes the latest stored
            // value.
            source.handler?.post {
                source.worker?.paceMs = source.demandIntervalMs
            }
        }
    }

        1 -> {
        (value as List<DropRect>).let { regions ->
            // Old regions that no new region overlaps are removed.
            val fresh = source.coverRegions.filterNot { carried -> regions.any { it.intersects(carried) } }
            source.coverRegions = regions
            // Nothing is posted when every old region is still overlapped.
            if (fresh.isNotEmpty()) {
                source.handler?.post {
                    source.cycle({ worker, next ->
                        worker.removeCover(fresh).then(next)
                    })
                }
            }
        }
    }

        2 -> {
        (value as Boolean).let { state ->
            val wasVisible = source.takeover && !state
            source.takeover = state
            source.handler?.post {
                source.cycle({ worker, next ->
                    if (!state) { if (wasVisible) worker.hideTakeover() else Unit } else worker.showTakeover().then(next)
                })
            }
        }
    }

        3 -> {
        (value as Boolean).let { state ->
            source.heartbeat = state
            source.handler?.post {
                source.cycle({ worker, next ->
                    worker.setHeartbeat(source.heartbeat).then(next)
                })
            }
        }
    }
        else -> source.setContentHidden(value as Boolean)
        }
    }
}
