/*
 * Pairs two counts, acknowledged and dead-lettered, in a value class with structural equality.
 */
package ai.prileno.keyboard.app.analytics

data class ProductAnalyticsOutboxApplyResult(
    val acknowledged: Int,
    val deadLettered: Int,
)
