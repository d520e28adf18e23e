/*
 * Holds the arguments of a candidate insert until a reporter is supplied, then calls
 * prepareCandidateInsert with them and returns a prepare result carrying an insert lease.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentSnapshot

internal class OpeningCandidateInsertPrepare(
    private val presentation: OpeningAdoptionPresentationLease,
    private val lineage: OpeningAdoptionLineage,
    private val candidate: OpeningAdoptionCandidate,
    private val insertedText: String,
    private val replacedPrevious: Boolean,
    private val productContent: ProductContentSnapshot,
) : (OpeningAdoptionReporter) -> OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease> {
    /**
     * The snapshot is split here, so content and lifecycleRevision are passed as two separate
     * arguments, both read at invoke time from the same snapshot object.
     */
    override fun invoke(prepare: OpeningAdoptionReporter) =
        prepare.prepareCandidateInsert(
            presentation,
            lineage,
            candidate,
            insertedText,
            replacedPrevious,
            productContent.content,
            productContent.lifecycleRevision,
        )
}
