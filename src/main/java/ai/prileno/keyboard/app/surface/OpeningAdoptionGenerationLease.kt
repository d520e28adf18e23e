/*
 * Pairs a lineage with an opaque authority object; only this module can construct it.
 */
package ai.prileno.keyboard.app.surface

class OpeningAdoptionGenerationLease internal constructor(
    internal val lineage: OpeningAdoptionLineage,
    internal val authority: Any,
)
