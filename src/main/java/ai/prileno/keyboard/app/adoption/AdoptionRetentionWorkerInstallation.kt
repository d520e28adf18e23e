/*
 * Counts borrows of a driver provider so the installation can be retired safely. withDriver counts
 * each borrow under the lock and refuses new ones once retired. retire only sets the flag, while
 * retireAndAwait also waits until the count reaches zero or the timeout passes. The lock guards
 * both fields and is woken when the last borrow ends.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import java.util.concurrent.TimeUnit

class AdoptionRetentionWorkerInstallation(
    internal val provider: (Context) -> AdoptionRetentionWorkerDriver,
) {
    private val lock = Object()
    private var activeBorrows = 0
    private var retired = false

    fun <T> withDriver(context: Context, action: (AdoptionRetentionWorkerDriver) -> T): T? {
        synchronized(lock) {
            // Returns null once retired, which a caller cannot tell apart from an action that
            // returns null itself.
            if (retired) {
                return null
            }
            activeBorrows += 1
        }
        return try {
            action(provider(context))
        } finally {
            synchronized(lock) {
                activeBorrows -= 1
                if (activeBorrows == 0) {
                    lock.notifyAll()
                }
            }
        }
    }

    fun retire() {
        synchronized(lock) {
            retired = true
            if (activeBorrows == 0) {
                lock.notifyAll()
            }
        }
    }

    fun retireAndAwait(timeoutMs: Long): Boolean {
        val deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs)
        return synchronized(lock) {
            retired = true
            while (activeBorrows > 0) {
                val remainingNanos = deadlineNanos - System.nanoTime()
                if (remainingNanos <= 0L) {
                    return@synchronized false
                }
                // The remaining time is rounded down to milliseconds but kept at 1 or more,
                // because wait(0) would wait without limit; for example, 400 µs left waits 1 ms.
                val waitMillis = TimeUnit.NANOSECONDS
                    .toMillis(remainingNanos)
                    .coerceAtLeast(1L)
                try {
                    lock.wait(waitMillis)
                } catch (error: InterruptedException) {
                    // The interrupt flag is restored and false returned, and the installation
                    // stays retired.
                    Thread.currentThread().interrupt()
                    return@synchronized false
                }
            }
            true
        }
    }
}
