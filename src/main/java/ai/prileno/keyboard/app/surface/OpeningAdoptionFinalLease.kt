/*
 * Bundles a lineage with an authority object; unless one is passed, the presentation lease is
 * built from that same pair.
 */
package ai.prileno.keyboard.app.surface

class OpeningAdoptionFinalLease internal constructor(
    internal val lineage: OpeningAdoptionLineage,
    internal val authority: Any,
    internal val presentation: OpeningAdoptionPresentationLease =
        OpeningAdoptionPresentationLease(lineage, authority),
)
