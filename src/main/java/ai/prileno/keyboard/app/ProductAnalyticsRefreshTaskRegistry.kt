/*
 * Schedules runnables on a shared executor and tracks the latest wrapper for each one. Each
 * wrapper removes its own map entry once it has run, and every map access holds the registry lock.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

/**
 * Keeps at most one pending scheduled run per runnable; rescheduling or
 * cancelling a runnable cancels its previously scheduled run.
 */
internal class ProductAnalyticsRefreshTaskRegistry(
    private val executor: ScheduledThreadPoolExecutor,
) {
    private val tasks = LinkedHashMap<Runnable, Entry>()

    @Synchronized
    fun schedule(runnable: Runnable, delayMs: Long) {
        // Passing false lets a run that has already started finish without being interrupted.
        tasks.remove(runnable)?.future?.cancel(false)
        val entry = Entry(runnable)
        // With a zero delay the entry may start before it is stored, but complete waits for this
        // lock and then finds it.
        entry.future = executor.schedule(entry, delayMs, TimeUnit.MILLISECONDS)
        tasks[runnable] = entry
    }

    @Synchronized
    fun cancel(runnable: Runnable) {
        tasks.remove(runnable)?.future?.cancel(false)
    }

    @Synchronized
    private fun complete(runnable: Runnable, entry: Entry) {
        // The identity check stops an older finished run from removing a newer entry for the same
        // runnable.
        if (tasks[runnable] === entry) {
            tasks.remove(runnable)
        }
    }

    private inner class Entry(
        private val runnable: Runnable,
    ) : Runnable {
        lateinit var future: ScheduledFuture<*>

        override fun run() {
            try {
                runnable.run()
            } finally {
                complete(runnable, this)
            }
        }
    }
}
