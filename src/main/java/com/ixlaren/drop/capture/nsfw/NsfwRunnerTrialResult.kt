package com.ixlaren.drop.capture.nsfw

import kotlin.math.abs
import kotlin.math.max

/** One trial's result: records the timings, compares the scores and passes the output on. */
internal class TrialResult(
    private val runner: NsfwRunner, private val cpuStart: Long,
    private val trial: NsfwRunner.Trial, private val trialStart: Long,
    private val expected: FloatArray, private val next: (NsfwOutput) -> Any?
) : (NsfwOutput) -> Any? {
    /**
     * With fewer than 100 scores, no score may stray. A score of 0.2 may differ by up to 0.05,
     * because the tolerance never drops below 5% of 1.
     */
    override fun invoke(output: NsfwOutput): Any? {
        runner.cpuMs.add((System.nanoTime() - cpuStart) / 1_000_000)
        // The contender ran from `trialStart` until the CPU run began at `cpuStart`.
        trial.ms.add((cpuStart - trialStart) / 1_000_000)
        // A duplicate leaves the output's own position untouched for `next`.
        val data = output.data.duplicate()
        val scores = FloatArray(data.remaining())
        data.get(scores)

        // Alike when at most 1% of the scores stray more than 5% from this output's.
        if (expected.size == scores.size && expected.indices
                .count { abs(expected[it] - scores[it]) > max(1f, abs(scores[it])) * 0.05f }
            <= expected.size / 100
        ) trial.alike += 1
        return next.invoke(output)
    }
}
