/*
 * Two outcomes of settling a split: recorded, or metadata unavailable.
 */
package ai.prileno.keyboard.app.surface

internal enum class AdoptionSplitSettlement {
    Recorded,
    MetadataUnavailable,
}
