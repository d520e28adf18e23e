/*
 * Outcome of appending one event: either newly inserted or already present.
 */
package ai.prileno.keyboard.app.adoption

internal enum class AdoptionOutboxAppendDisposition {
    Inserted,
    AlreadyPresent,
}
