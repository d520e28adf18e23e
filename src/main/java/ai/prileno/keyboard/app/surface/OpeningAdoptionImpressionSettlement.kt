/*
 * Outcome of recording an impression: either a snapshot binding, or a marker that metadata was
 * unavailable.
 */
package ai.prileno.keyboard.app.surface

sealed interface OpeningAdoptionImpressionSettlement {
    data class Recorded(val snapshotBinding: OpeningAdoptionSnapshotBinding) :
        OpeningAdoptionImpressionSettlement

    data object MetadataUnavailable : OpeningAdoptionImpressionSettlement
}
