/*
 * Declares the IME-side contract for reporting adoption of split sends and direct actions. It
 * covers starting a split, preparing, committing, dispatching, verifying or aborting segments, and
 * finishing, cancelling or abandoning the work. Many members have defaults that return
 * MetadataUnavailable, NotExpected or NotAttributed, or do nothing. An implementation therefore
 * has to supply only the abstract split calls.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.productaction.ProductPhasePromotion
import ai.prileno.keyboard.core.AdoptionDispatchResult
import ai.prileno.keyboard.core.AdoptionObservedAction
import ai.prileno.keyboard.core.AdoptionOperationRollbackToken
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken
import ai.prileno.keyboard.core.AdoptionSplitSendToken
import ai.prileno.keyboard.core.AdoptionVerification

internal interface ImeAdoptionReporter {
    fun beginSplit(segments: List<String>): AdoptionSplitPrepareResult<AdoptionPreparedSplit>
    /**
     * The default ignores the live-content handle and delegates to the segment-only overload, so
     * both overloads behave the same unless this one is overridden.
     */
    fun beginSplit(content: AdoptionLiveContentHandle, segments: List<String>): AdoptionSplitPrepareResult<AdoptionPreparedSplit> =
        beginSplit(segments)
    /**
     * Defaults to NotAttributed, and the rearm and expire hooks below default to no-ops.
     */
    fun liveContentEligibility(): AdoptionLiveContentEligibility = AdoptionLiveContentEligibility.NotAttributed
    fun rearmLiveContentObservation(reason: AdoptionObservationArmReason = AdoptionObservationArmReason.HostMutationTerminal) = Unit
    fun expireLiveContent(content: AdoptionLiveContentHandle) = Unit
    fun commitSplitSegmentSendIntent(
        token: AdoptionSplitSegmentToken,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken>
    fun prepareSplitSegmentInsertion(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
        segment: String,
    ): AdoptionSplitPrepareResult<AdoptionSplitSegmentToken>
    fun settleSplitSegmentInsertion(
        token: AdoptionSplitSegmentToken,
        resolution: AdoptionSplitInsertionResolution,
    ): AdoptionSplitSettlement
    /**
     * Rollback preparation defaults to NotExpected, and rollback settlement below defaults to
     * MetadataUnavailable.
     */
    fun prepareOperationRollback(
        failedSegment: AdoptionSplitSegmentToken,
        restoredText: String,
    ): AdoptionSplitPrepareResult<AdoptionOperationRollbackToken> = AdoptionSplitPrepareResult.NotExpected
    fun settleOperationRollback(
        token: AdoptionOperationRollbackToken,
        resolution: AdoptionOperationRollbackResolution,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable
    fun recordSplitSegmentDispatched(token: AdoptionSplitSegmentToken, result: AdoptionDispatchResult): AdoptionSplitSettlement
    /**
     * reasonCode may be omitted here, unlike abortSplitSegmentDispatch, where it must be passed.
     */
    fun verifySplitSegment(
        token: AdoptionSplitSegmentToken,
        verification: AdoptionVerification,
        reasonCode: String? = null,
    )
    fun moveToTextKeyboard()
    /**
     * The observe methods default to MetadataUnavailable, so implementations without live-content
     * tracking report no settlement for host-observed actions.
     */
    fun observeDirectAction(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        observation: AdoptionDirectHostObservation,
    ): AdoptionDirectSettlement = AdoptionDirectSettlement.MetadataUnavailable
    fun observeSplitAction(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        segmentText: String,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable
    fun observeSplitVerification(
        content: AdoptionLiveContentHandle,
        action: AdoptionObservedAction,
        verification: AdoptionVerification,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable
    fun observeSplitTerminalBatch(
        content: AdoptionLiveContentHandle,
        batch: AdoptionSplitTerminalBatch,
    ): AdoptionSplitSettlement = AdoptionSplitSettlement.MetadataUnavailable
    /**
     * Unlike verifySplitSegment, a reasonCode must be passed here, and the call returns a
     * settlement rather than Unit.
     */
    fun abortSplitSegmentDispatch(
        token: AdoptionSplitSegmentToken,
        reasonCode: String,
    ): AdoptionSplitSettlement
    fun finishSplit(split: AdoptionSplitSendToken, reason: AdoptionSplitCloseReason)
    fun abandonAttribution()
    fun cancelSplit(segments: List<String>)
    /**
     * Defaults to MetadataUnavailable when an implementation does not track phase promotions.
     */
    fun observePhasePromotion(promotion: ProductPhasePromotion): AdoptionDirectSettlement =
        AdoptionDirectSettlement.MetadataUnavailable
}
