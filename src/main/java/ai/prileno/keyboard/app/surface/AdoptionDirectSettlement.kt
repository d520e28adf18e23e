/*
 * Gives the two outcomes of a direct adoption settlement: recorded, or metadata unavailable.
 */
package ai.prileno.keyboard.app.surface

enum class AdoptionDirectSettlement {
    Recorded,
    MetadataUnavailable,
}
