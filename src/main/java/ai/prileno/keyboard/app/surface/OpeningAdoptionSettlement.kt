/*
 * Result of settling a committed presentation: recorded, or metadata unavailable.
 */
package ai.prileno.keyboard.app.surface

internal enum class OpeningAdoptionSettlement {
    Recorded,
    MetadataUnavailable
}
