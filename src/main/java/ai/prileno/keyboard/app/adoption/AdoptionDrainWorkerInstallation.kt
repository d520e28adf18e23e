/*
 * Counts the callers currently borrowing a driver and lets retirement refuse new borrows.
 * Retirement can also wait, under one shared monitor, until the count drops to zero.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import java.util.concurrent.TimeUnit

class AdoptionDrainWorkerInstallation internal constructor(
    internal val provider: (Context) -> AdoptionDrainWorkerDriver,
) {
    private val lock = Object()
    private var activeBorrows = 0
    private var retired = false

    /**
     * Returns null once the installation is retired. Otherwise it builds a fresh driver through
     * provider for each call. The count is decremented in finally, so a throwing action still
     * releases its borrow.
     */
    fun <T> withDriver(
        context: Context,
        action: (AdoptionDrainWorkerDriver) -> T,
    ): T? {
        synchronized(lock) {
            if (retired) return null
            activeBorrows += 1
        }
        try {
            return action(provider(context))
        } finally {
            synchronized(lock) {
                activeBorrows -= 1
                if (activeBorrows == 0) lock.notifyAll()
            }
        }
    }

    fun retire() {
        synchronized(lock) {
            retired = true
            if (activeBorrows == 0) lock.notifyAll()
        }
    }

    /**
     * Marks the installation retired, then waits until no borrows remain. It returns false on
     * timeout or interrupt and restores the thread's interrupt flag in that case.
     */
    fun retireAndAwait(timeoutMs: Long): Boolean {
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        synchronized(lock) {
            retired = true
            while (activeBorrows > 0) {
                val remaining = deadline - System.nanoTime()
                if (remaining <= 0L) return false
                try {
                    // The remaining time is clamped to at least 1 ms. For example, 400 µs left
                    // converts to 0 ms, and wait(0) would block with no timeout.
                    lock.wait(TimeUnit.NANOSECONDS.toMillis(remaining).coerceAtLeast(1L))
                } catch (cause: InterruptedException) {
                    Thread.currentThread().interrupt()
                    return false
                }
            }
            return true
        }
    }
}
