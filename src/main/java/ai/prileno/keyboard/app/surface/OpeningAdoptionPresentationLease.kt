/*
 * Handle pairing a lineage with an authority, constructible only inside this module.
 */
package ai.prileno.keyboard.app.surface

class OpeningAdoptionPresentationLease internal constructor(
    internal val lineage: OpeningAdoptionLineage,
    internal val authority: Any
)
