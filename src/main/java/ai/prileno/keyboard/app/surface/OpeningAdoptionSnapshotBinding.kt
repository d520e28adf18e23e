/*
 * Key for restorePresentation, made of a version number and a resume id.
 */
package ai.prileno.keyboard.app.surface

data class OpeningAdoptionSnapshotBinding(
    val version: Int,
    val resumeId: String
)
