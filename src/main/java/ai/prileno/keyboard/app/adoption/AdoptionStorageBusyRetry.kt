/*
 * Runs a storage operation up to four times. Only SQLite errors that report a locked or busy
 * database are retried; any other error is rethrown at once.
 */
package ai.prileno.keyboard.app.adoption

import android.database.sqlite.SQLiteDatabaseLockedException
import android.database.sqlite.SQLiteException

fun <T> withAdoptionStorageBusyRetry(
    sleepMs: (Long) -> Unit = { delayMs -> Thread.sleep(delayMs) },
    operation: () -> T,
): T {
    var lastError: SQLiteException? = null
    ADOPTION_STORAGE_BUSY_DELAYS_MS.forEachIndexed { attempt, delayMs ->
        if (attempt > 0) {
            // The first attempt runs at once, and the later ones first sleep 50, 150, then 300 ms.
            sleepMs(delayMs)
        }
        try {
            return operation()
        } catch (error: SQLiteException) {
            if (!error.isAdoptionStorageBusy()) {
                throw error
            }
            lastError = error
        }
    }
    // Reached only after all four attempts failed as busy, so lastError is set.
    throw checkNotNull(lastError)
}

private val ADOPTION_STORAGE_BUSY_DELAYS_MS = longArrayOf(0L, 50L, 150L, 300L)

private fun SQLiteException.isAdoptionStorageBusy(): Boolean {
    if (this is SQLiteDatabaseLockedException) {
        return true
    }
    val lowerMessage = message?.lowercase().orEmpty()
    return lowerMessage.contains("database is locked") ||
        lowerMessage.contains("database is busy")
}
