/*
 * IllegalStateException subtype whose message includes the conflicting event id.
 */
package ai.prileno.keyboard.app.adoption

internal class AdoptionOutboxConflictException(eventId: String) :
    IllegalStateException("Adoption outbox event_id conflict: $eventId")
