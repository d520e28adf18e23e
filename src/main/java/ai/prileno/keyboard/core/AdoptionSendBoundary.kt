/*
 * Wraps an AdoptionSessionTracker so that the events for each send step go to appendDurably as
 * soon as the tracker builds them, both before and after the caller's dispatch lambda runs. A
 * direct send is prepared, dispatched and its dispatch result recorded in one call. Verification
 * comes in a later call that takes the returned token. A split send starts with beginSplit, which
 * also prepares segment zero and keeps its token in a map keyed by send operation id.
 * sendSplitSegment then takes that token for index zero or prepares later segments as needed, and
 * finishSplit closes the run.
 */
package ai.prileno.keyboard.core

/** Integration boundary for send/insert flows. */
class AdoptionSendBoundary(
    private val tracker: AdoptionSessionTracker,
    private val appendDurably: (List<AdoptionBatchItem>) -> Unit,
) {
    // First split segments are prepared together with their parent send, keyed by send operation id.
    private val firstSplitSegments = mutableMapOf<String, AdoptionSplitSegmentToken>()

    /**
     * The intent events are appended before dispatch runs. If dispatch throws, no dispatch event
     * is appended and the tracker keeps this send pending, so another prepareDirectSend on the
     * same content fails its check. A false return from dispatch is not an error; it is recorded
     * as AdapterReturnedFalse.
     */
    fun sendDirect(
        observation: AdoptionContentObservation,
        dispatch: () -> Boolean,
    ): AdoptionDirectSendToken {
        val send = tracker.prepareDirectSend(observation)
        appendDurably(send.items)
        val adapterReturned = dispatch()
        appendDurably(
            listOf(
                tracker.directSendDispatched(
                    token = send.token,
                    result = if (adapterReturned) {
                        AdoptionDispatchResult.AdapterReturned
                    } else {
                        AdoptionDispatchResult.AdapterReturnedFalse
                    },
                ),
            ),
        )
        return send.token
    }

    fun verifyDirect(
        token: AdoptionDirectSendToken,
        verification: AdoptionVerification,
        verificationConfigVersion: Int,
        verificationWindowMs: Int,
        reasonCode: String? = null,
    ) {
        appendDurably(
            listOf(
                tracker.directSendVerified(
                    token = token,
                    verification = verification,
                    verificationConfigVersion = verificationConfigVersion,
                    verificationWindowMs = verificationWindowMs,
                    reasonCode = reasonCode,
                ),
            ),
        )
    }

    /**
     * The tracker requires at least two non-empty segments. The returned token must later be given
     * to sendSplitSegment and finishSplit.
     */
    fun beginSplit(segments: List<String>): AdoptionSplitSendToken {
        val send = tracker.prepareSplitSend(segments)
        appendDurably(send.items)
        firstSplitSegments[send.token.sendOperationId] = send.firstSegmentToken
        return send.token
    }

    fun sendSplitSegment(
        split: AdoptionSplitSendToken,
        segmentIndex: Int,
        observation: AdoptionContentObservation,
        generatedTextFingerprint: String,
        dispatch: () -> Boolean,
    ): AdoptionSplitSegmentToken {
        // Index zero must come from the entry beginSplit stored, and removing it means a second
        // call for index zero throws. Any other index is prepared here, and the tracker rejects an
        // index that is zero or below, out of range, or already prepared.
        val segment = if (segmentIndex == 0) {
            firstSplitSegments.remove(split.sendOperationId)
                ?: throw IllegalArgumentException("split segment zero was not prepared with its parent")
        } else {
            val prepared = tracker.prepareSplitSegmentInsertion(split, segmentIndex)
            appendDurably(prepared.items)
            prepared.token
        }
        // The insert is recorded as succeeded before the send intent, because the tracker refuses
        // a send intent for a segment whose successful insertion is not recorded yet.
        appendDurably(
            listOf(
                tracker.splitSegmentInserted(
                    segment,
                    generatedTextFingerprint,
                    observation.observationScope,
                ),
            ),
        )
        appendDurably(
            listOf(
                tracker.prepareSplitSegmentSendIntent(
                    token = segment,
                    observation = observation,
                    generatedTextFingerprint = generatedTextFingerprint,
                ),
            ),
        )
        // Dispatch runs only after the insert and intent events have been appended.
        val adapterReturned = dispatch()
        appendDurably(
            listOf(
                tracker.splitSegmentDispatched(
                    token = segment,
                    result = if (adapterReturned) {
                        AdoptionDispatchResult.AdapterReturned
                    } else {
                        AdoptionDispatchResult.AdapterReturnedFalse
                    },
                ),
            ),
        )
        return segment
    }

    fun verifySplitSegment(
        token: AdoptionSplitSegmentToken,
        verification: AdoptionVerification,
        verificationConfigVersion: Int,
        verificationWindowMs: Int,
        reasonCode: String? = null,
    ) {
        appendDurably(
            listOf(
                tracker.splitSegmentVerified(
                    token = token,
                    verification = verification,
                    verificationConfigVersion = verificationConfigVersion,
                    verificationWindowMs = verificationWindowMs,
                    reasonCode = reasonCode,
                ),
            ),
        )
    }

    /**
     * completed becomes the close reason "completed", anything else becomes "failed".
     * preserveContentForRetry keeps its default of false, so the tracker clears its active content
     * in both cases.
     */
    fun finishSplit(split: AdoptionSplitSendToken, completed: Boolean) {
        appendDurably(
            listOf(
                tracker.finishSplitSend(
                    split,
                    if (completed) "completed" else "failed",
                ),
            ),
        )
    }
}
