package androidx.work

class CoroutineWorkerStartWork(
    private val worker: CoroutineWorker,
) {

    // Runs the worker and reports its result, or any failure, through the worker's future.
    suspend operator fun invoke() {
        val future = worker.future
        try {
            val resultOfDoWork = worker.doWork()
            future.set(resultOfDoWork)
        } catch (t: Throwable) {
            // Every throwable, cancellation included, fails the future rather than escaping this
            // coroutine.
            future.setException(t)
        }
    }
}
