/*
 * Holds a split-segment token and its dispatch result, and on each invocation asks the given
 * active runtime's tracker to record the segment as dispatched.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionDispatchResult
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken

internal class RecordSplitSegmentDispatchedEvent(
    private val token: AdoptionSplitSegmentToken,
    private val result: AdoptionDispatchResult,
) : (AndroidAdoptionRuntime.Active) -> AdoptionBatchItem {
    override fun invoke(current: AndroidAdoptionRuntime.Active): AdoptionBatchItem =
        current.tracker.splitSegmentDispatched(token, result)
}
