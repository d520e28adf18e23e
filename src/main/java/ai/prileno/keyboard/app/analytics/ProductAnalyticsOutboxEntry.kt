/*
 * Holds one queued analytics event together with its environment, user, sequence and retry
 * bookkeeping: attempts so far, the earliest next attempt time in milliseconds and the last error,
 * if any.
 */
package ai.prileno.keyboard.app.analytics

import ai.prileno.keyboard.core.BackendEnvironment
import ai.prileno.keyboard.core.ProductAnalyticsEventV3

data class ProductAnalyticsOutboxEntry(
    val sequence: Long,
    val environment: BackendEnvironment,
    val userId: String,
    val event: ProductAnalyticsEventV3,
    val attemptCount: Int,
    val nextAttemptAtMs: Long,
    val lastError: String?,
) {
    /**
     * Computed from the event on each read, so it always matches event.
     */
    val eventId: String get() = event.eventId
}
