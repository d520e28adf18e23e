/*
 * The operation the adoption reporter runs to prepare a candidate insert, forwarding the captured
 * presentation, candidate and inserted text.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductContentSnapshot

internal class CandidateInsertPreparer(
    private val presentation: HelpReplyAdoptionPresentationLease,
    private val candidate: HelpReplyAdoptionCandidate,
    private val insertedText: String,
    private val productContent: ProductContentSnapshot?,
) : (HelpReplyAdoptionReporter) -> HelpReplyAdoptionPrepareResult<HelpReplyAdoptionInsertLease> {
    /**
     * When productContent is null, both the content and its lifecycle revision are passed as null
     * together.
     */
    override fun invoke(
        reporter: HelpReplyAdoptionReporter,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionInsertLease> =
        reporter.prepareCandidateInsert(
            presentation = presentation,
            candidate = candidate,
            insertedText = insertedText,
            productContent = productContent?.content,
            productLifecycleRevision = productContent?.lifecycleRevision,
        )
}
