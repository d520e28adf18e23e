/*
 * Failure kinds that the reporter hands to its diagnostic callback.
 */
package ai.prileno.keyboard.app

internal enum class ProductAnalyticsReporterFailure {
    InvalidOccurrence,
    InvalidEvent,
    InvalidBatch,
    OutboxFailure,
    ClientPolicyFetchFailure,
    ClientPolicyPersistenceFailure,
}
