/*
 * Signals that outbox metadata storage reached its hard size limit.
 */
package ai.prileno.keyboard.app.adoption

internal class AdoptionOutboxStorageFullException : IllegalStateException(
    "Adoption metadata storage hard limit reached",
)
