/*
 * Defers a bindGenerationStarted call until a reporter is supplied and returns its prepare result
 * carrying a generation lease; previousLineage may be null.
 */
package ai.prileno.keyboard.app.surface

internal class OpeningGenerationBinder(
    private val lineage: OpeningAdoptionLineage,
    private val cause: OpeningAdoptionGenerationCause,
    private val previousLineage: OpeningAdoptionLineage?,
) : (OpeningAdoptionReporter) -> OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease> {
    override fun invoke(prepare: OpeningAdoptionReporter) =
        prepare.bindGenerationStarted(lineage, cause, previousLineage)
}
