/*
 * Stands in for both the help-reply and the screenshot-opening adoption reporter when no
 * authentication is present, and holds no state of its own. Only the three entry calls that start
 * a generation or restore a presentation have a side effect: each passes its task type, its stage
 * and AuthenticationMissing to the injected recordGap, once per call, and then declines. Every
 * other prepare call declines without recording, so this class never hands out a lease or token.
 * Settlement calls return a fixed result, and the close, cancel and mode-switch calls do nothing.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.productaction.ProductContentReference
import ai.prileno.keyboard.app.surface.AdoptionPreparedSplit
import ai.prileno.keyboard.app.surface.AdoptionSplitCloseReason
import ai.prileno.keyboard.app.surface.AdoptionSplitInsertionResolution
import ai.prileno.keyboard.app.surface.AdoptionSplitPrepareResult
import ai.prileno.keyboard.app.surface.AdoptionSplitSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionCandidate
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationCause
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionGenerationProof
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionInsertResolution
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionLifecycleReason
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPreparedSingleRevision
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionPreviewAction
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionSettlement
import ai.prileno.keyboard.app.surface.HelpReplyAdoptionSingleRevision
import ai.prileno.keyboard.app.surface.OpeningAdoptionCandidate
import ai.prileno.keyboard.app.surface.OpeningAdoptionFinalLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationCause
import ai.prileno.keyboard.app.surface.OpeningAdoptionGenerationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionImpressionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionInsertTerminal
import ai.prileno.keyboard.app.surface.OpeningAdoptionLifecycleBinding
import ai.prileno.keyboard.app.surface.OpeningAdoptionLifecycleCloseReason
import ai.prileno.keyboard.app.surface.OpeningAdoptionLineage
import ai.prileno.keyboard.app.surface.OpeningAdoptionPrepareResult
import ai.prileno.keyboard.app.surface.OpeningAdoptionPresentationLease
import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter
import ai.prileno.keyboard.app.surface.OpeningAdoptionResumeProof
import ai.prileno.keyboard.app.surface.OpeningAdoptionSettlement
import ai.prileno.keyboard.app.surface.OpeningAdoptionSnapshotBinding
import ai.prileno.keyboard.core.AdoptionDispatchResult
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import ai.prileno.keyboard.core.AdoptionTaskType
import ai.prileno.keyboard.core.AdoptionVerification

/**
 * Reporter used without an authenticated scope: records a gap when a generation starts or a
 * presentation is restored, and otherwise declines to attribute anything.
 */
internal class AndroidUnscopedAdoptionReporter(
    private val recordGap: (
        AdoptionTaskType,
        AdoptionUnscopedGapStage,
        AdoptionUnscopedGapReason,
    ) -> Unit,
) : HelpReplyAdoptionReporter, OpeningAdoptionReporter {
    /**
     * Help-reply entry point. None of the request, record, mode, cause, previous lease or proof is
     * read, so calling it again for the same requestId records another gap.
     */
    override fun generationReady(
        requestId: String,
        recordId: String,
        replyCountMode: String,
        cause: HelpReplyAdoptionGenerationCause,
        previousGeneration: HelpReplyAdoptionGenerationLease?,
        proof: HelpReplyAdoptionGenerationProof?,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> {
        // The gap is recorded before the decline is returned, so it is captured even though no
        // lease comes back.
        recordGap(
            AdoptionTaskType.HelpReply,
            AdoptionUnscopedGapStage.GenerationReady,
            AdoptionUnscopedGapReason.AuthenticationMissing,
        )
        // Help-reply calls decline with NotExpected, while the opening calls below use
        // NotAttributed.
        return HelpReplyAdoptionPrepareResult.NotExpected
    }

    /**
     * Opening counterpart of generationReady. The lineage, cause and previous lineage are ignored,
     * and the gap is tagged ScreenshotOpening at the GenerationStarted stage.
     */
    override fun bindGenerationStarted(
        lineage: OpeningAdoptionLineage,
        cause: OpeningAdoptionGenerationCause,
        previousLineage: OpeningAdoptionLineage?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionGenerationLease> {
        recordGap(
            AdoptionTaskType.ScreenshotOpening,
            AdoptionUnscopedGapStage.GenerationStarted,
            AdoptionUnscopedGapReason.AuthenticationMissing,
        )
        return OpeningAdoptionPrepareResult.NotAttributed
    }

    /**
     * Restoring a presentation is a separate entry point with its own PresentationRestore stage,
     * so a restore records a gap whether or not bindGenerationStarted was called first. The
     * binding, lineage and proof may be null and the candidates empty, because none of them is
     * read.
     */
    override fun restorePresentation(
        snapshotBinding: OpeningAdoptionSnapshotBinding?,
        advisoryLineage: OpeningAdoptionLineage?,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionPresentationLease> {
        recordGap(
            AdoptionTaskType.ScreenshotOpening,
            AdoptionUnscopedGapStage.PresentationRestore,
            AdoptionUnscopedGapReason.AuthenticationMissing,
        )
        return OpeningAdoptionPrepareResult.NotAttributed
    }

    /**
     * Declines without calling recordGap, so only the three entry calls add gaps.
     */
    override fun prepareSingleRevision(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPreparedSingleRevision> =
        HelpReplyAdoptionPrepareResult.NotExpected

    /**
     * Returns Recorded although nothing is stored, and the result never depends on the resolution.
     */
    override fun settleSingleRevision(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    /**
     * Help-reply final results are declined whatever the candidate list holds, including an empty
     * list.
     */
    override fun finalReceived(
        generation: HelpReplyAdoptionGenerationLease,
        candidates: List<HelpReplyAdoptionCandidate>,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionPresentationLease> =
        HelpReplyAdoptionPrepareResult.NotExpected

    /**
     * The opening overload requires a non-null proof but never reads it, and it declines just as
     * the help-reply overload does.
     */
    override fun finalReceived(
        generation: OpeningAdoptionGenerationLease,
        candidates: List<OpeningAdoptionCandidate>,
        proof: OpeningAdoptionResumeProof,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionFinalLease> =
        OpeningAdoptionPrepareResult.NotAttributed

    /**
     * Constant Recorded, with the lease argument unused.
     */
    override fun presentationCommitted(presentation: HelpReplyAdoptionPresentationLease):
        HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    /**
     * The opening commit also returns Recorded, matching the help-reply overload.
     */
    override fun presentationCommitted(final: OpeningAdoptionFinalLease): OpeningAdoptionSettlement =
        OpeningAdoptionSettlement.Recorded

    override fun presentationImpressed(presentation: HelpReplyAdoptionPresentationLease):
        HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    /**
     * Unlike the help-reply overload, which returns Recorded, an opening impression settles as
     * MetadataUnavailable.
     */
    override fun presentationImpressed(presentation: OpeningAdoptionPresentationLease):
        OpeningAdoptionImpressionSettlement =
        OpeningAdoptionImpressionSettlement.MetadataUnavailable

    /**
     * Freezing a preview would yield a new generation lease, and this is declined here just like
     * every other prepare.
     */
    override fun freezeSinglePreview(
        generation: HelpReplyAdoptionGenerationLease,
        revision: HelpReplyAdoptionSingleRevision,
        action: HelpReplyAdoptionPreviewAction,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionGenerationLease> =
        HelpReplyAdoptionPrepareResult.NotExpected

    /**
     * Discard, abort and close below all return Recorded for any lifecycle reason.
     */
    override fun discardPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    override fun abortPresentation(
        presentation: HelpReplyAdoptionPresentationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    /**
     * Returns Unit, so there is no settlement to report for an opening lifecycle close.
     */
    override fun closeLifecycle(
        binding: OpeningAdoptionLifecycleBinding,
        reason: OpeningAdoptionLifecycleCloseReason,
    ) = Unit

    override fun closeGeneration(
        generation: HelpReplyAdoptionGenerationLease,
        reason: HelpReplyAdoptionLifecycleReason,
    ): HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    /**
     * Neither the inserted text nor the product content or revision is inspected, and a null
     * product reference is accepted unchanged.
     */
    override fun prepareCandidateInsert(
        presentation: HelpReplyAdoptionPresentationLease,
        candidate: HelpReplyAdoptionCandidate,
        insertedText: String,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
    ): HelpReplyAdoptionPrepareResult<HelpReplyAdoptionInsertLease> =
        HelpReplyAdoptionPrepareResult.NotExpected

    /**
     * Both the presentation and the lineage may be null, and replacedPrevious has no effect, so
     * every opening insert is declined the same way.
     */
    override fun prepareCandidateInsert(
        presentation: OpeningAdoptionPresentationLease?,
        lineage: OpeningAdoptionLineage?,
        candidate: OpeningAdoptionCandidate,
        insertedText: String,
        replacedPrevious: Boolean,
        productContent: ProductContentReference?,
        productLifecycleRevision: Long?,
    ): OpeningAdoptionPrepareResult<OpeningAdoptionInsertLease> =
        OpeningAdoptionPrepareResult.NotAttributed

    /**
     * Settling a help-reply insert always yields Recorded.
     */
    override fun settleCandidateInsert(
        insert: HelpReplyAdoptionInsertLease,
        resolution: HelpReplyAdoptionInsertResolution,
    ): HelpReplyAdoptionSettlement = HelpReplyAdoptionSettlement.Recorded

    /**
     * The opening insert settlement returns Unit, so any terminal state is dropped.
     */
    override fun settleCandidateInsert(
        insert: OpeningAdoptionInsertLease,
        terminal: OpeningAdoptionInsertTerminal,
    ) = Unit

    /**
     * Declines any segment list, including an empty one, so no split token originates here.
     */
    override fun beginSplit(
        segments: List<String>,
    ): AdoptionSplitPrepareResult<AdoptionPreparedSplit> =
        AdoptionSplitPrepareResult.NotExpected

    /**
     * The segmentIndex is not range-checked, because the call declines before using it.
     */
    override fun prepareSplitSegmentInsertion(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken> =
        AdoptionSplitPrepareResult.NotExpected

    /**
     * Split settlements report MetadataUnavailable rather than Recorded, in line with the opening
     * impression.
     */
    override fun settleSplitSegmentInsertion(
        token: AdoptionSplitSegmentToken,
        resolution: AdoptionSplitInsertionResolution,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable

    /**
     * Committing a send intent declines in the same way as preparing an insertion.
     */
    override fun commitSplitSegmentSendIntent(
        token: AdoptionSplitSegmentToken,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken> =
        AdoptionSplitPrepareResult.NotExpected

    /**
     * The dispatch result is ignored, whether or not the dispatch succeeded.
     */
    override fun recordSplitSegmentDispatched(
        token: AdoptionSplitSegmentToken,
        result: AdoptionDispatchResult,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable

    /**
     * Any reasonCode is accepted without validation, including an empty one.
     */
    override fun abortSplitSegmentDispatch(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable

    /**
     * Verification outcomes and a null reasonCode are both ignored.
     */
    override fun verifySplitSegment(
        token: AdoptionSplitSegmentToken,
        verification: AdoptionVerification,
        reasonCode: String?,
    ) = Unit

    /**
     * Finishing a split has no effect for any close reason.
     */
    override fun finishSplit(split: AdoptionSplitSendToken, reason: AdoptionSplitCloseReason) = Unit

    /**
     * Cancelling takes raw segments rather than a token, and it also does nothing.
     */
    override fun cancelSplit(segments: List<String>) = Unit

    /**
     * Switching to the text keyboard has no attribution state to reset.
     */
    override fun moveToTextKeyboard() = Unit

    /**
     * There is no attribution to abandon, so the call returns immediately.
     */
    override fun abandonAttribution() = Unit
}
