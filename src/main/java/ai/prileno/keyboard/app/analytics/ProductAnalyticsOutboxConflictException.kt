/*
 * Its message embeds the clashing event id, and callers that catch IllegalStateException also
 * catch it.
 */
package ai.prileno.keyboard.app.analytics

class ProductAnalyticsOutboxConflictException(
    eventId: String,
) : IllegalStateException("product analytics outbox event_id conflict: $eventId")
