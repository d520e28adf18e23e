/*
 * Names every adoption event and pairs each with the snake_case string used in serialized
 * payloads. fromWireValue maps a string back by a linear search over entries. Any string that
 * matches no entry fails with IllegalArgumentException rather than falling back to a default.
 */
package ai.prileno.keyboard.core

/**
 * wireValue is the only link to the serialized form. Renaming a constant leaves decoding intact,
 * but changing a wireValue makes fromWireValue throw for data written with the old string.
 */
enum class AdoptionEventName(val wireValue: String) {
    CandidateImpression("candidate_impression"),
    CandidateSelected("candidate_selected"),
    ContentPhasePromoted("content_phase_promoted"),
    ObservedActionProducerCapable("observed_action_producer_capable"),
    OwnedSpanProducerCapable("owned_span_producer_capable"),
    ContentAttributionExpired("content_attribution_expired"),
    GenerationCancelRequested("generation_cancel_requested"),
    HostInputChanged("host_input_changed"),
    ResultContextLost("result_context_lost"),
    ResultDeferred("result_deferred"),
    ResultDiscarded("result_discarded"),
    ResultDismissed("result_dismissed"),
    ResultFinalReceived("result_final_received"),
    ResultImpression("result_impression"),
    ResultPresentationAborted("result_presentation_aborted"),
    ResultPresentationCommitted("result_presentation_committed"),
    ResultPreviewImpression("result_preview_impression"),
    ResultRegenerated("result_regenerated"),
    ResultReimpression("result_reimpression"),
    ResultReset("result_reset"),
    ReturnInvoked("return_invoked"),
    SendDispatchObserved("send_dispatch_observed"),
    SendDispatchAborted("send_dispatch_aborted"),
    SendDispatched("send_dispatched"),
    SendIntentCommitted("send_intent_committed"),
    SendIntentObserved("send_intent_observed"),
    OwnedSpanSendIntentObserved("owned_span_send_intent_observed"),
    SendVerification("send_verification"),
    SendVerificationObserved("send_verification_observed"),
    SourceReplaced("source_replaced"),
    SplitSegmentSendDispatched("split_segment_send_dispatched"),
    SplitSegmentInsertObserved("split_segment_insert_observed"),
    SplitSegmentSendIntentCommitted("split_segment_send_intent_committed"),
    SplitSegmentSendDispatchObserved("split_segment_send_dispatch_observed"),
    SplitSegmentSendIntentObserved("split_segment_send_intent_observed"),
    SplitSegmentSendResult("split_segment_send_result"),
    SplitSegmentSendVerificationObserved("split_segment_send_verification_observed"),
    SplitSendCancelled("split_send_cancelled"),
    SplitSendFinished("split_send_finished"),
    SplitSendStarted("split_send_started"),
    TextCleared("text_cleared"),
    TextEditAttributionSnapshot("text_edit_attribution_snapshot"),
    TextEditStarted("text_edit_started"),
    TextEditSummary("text_edit_summary"),
    TextInsertFailed("text_insert_failed"),
    TextInsertRequested("text_insert_requested"),
    TextInsertUnknown("text_insert_unknown"),
    TextInserted("text_inserted");

    companion object {
        /**
         * Matching is exact and uses wireValue only. For example, "text_inserted" returns
         * TextInserted, while "TextInserted" or "Text_Inserted" throws.
         */
        fun fromWireValue(value: String): AdoptionEventName = entries.firstOrNull {
            it.wireValue == value
        } ?: throw IllegalArgumentException("unknown Adoption V2 event: $value")
    }
}
