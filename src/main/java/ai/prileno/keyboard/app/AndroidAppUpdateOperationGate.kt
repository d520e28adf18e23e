/*
 * Serializes update operations behind one lock, turns an interrupt while waiting into a
 * cancellation, and checks for cancellation again once the lock is held.
 */
package ai.prileno.keyboard.app

import java.util.concurrent.locks.ReentrantLock

/**
 * Process-wide gate that runs one app update operation at a time.
 */
internal object AndroidAppUpdateOperationGate {
    private val lock = ReentrantLock()

    fun <T> run(
        cancellation: ApkDownloadCancellation,
        block: () -> T
    ): T {
        try {
            // Interruptible, so a waiting caller can be aborted instead of blocking behind the
            // running operation.
            lock.lockInterruptibly()
        } catch (error: InterruptedException) {
            // The interrupt flag is restored and the shared cancellation marked so work observing
            // it also stops.
            Thread.currentThread().interrupt()
            cancellation.cancel()
            throw ApkDownloadException(
                ApkDownloadFailure.Canceled,
                "APK update operation canceled",
                error
            )
        }
        try {
            // A cancel issued while waiting for the lock ends the call here, before block runs.
            cancellation.throwIfCanceled()
            return block()
        } finally {
            lock.unlock()
        }
    }
}
