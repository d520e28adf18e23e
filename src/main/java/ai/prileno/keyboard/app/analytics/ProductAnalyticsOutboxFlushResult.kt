/*
 * Groups four counts from one flush pass in an immutable class with value equality.
 */
package ai.prileno.keyboard.app.analytics

data class ProductAnalyticsOutboxFlushResult(
    val attempted: Int,
    val acknowledged: Int,
    val deadLettered: Int,
    val retryScheduled: Int,
)
