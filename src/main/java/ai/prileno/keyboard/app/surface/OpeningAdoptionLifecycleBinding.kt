/*
 * Groups a generation lease, a presentation lease and a lineage, each of which may be null on its
 * own.
 */
package ai.prileno.keyboard.app.surface

data class OpeningAdoptionLifecycleBinding(
    val generation: OpeningAdoptionGenerationLease?,
    val presentation: OpeningAdoptionPresentationLease?,
    val lineage: OpeningAdoptionLineage?,
)
