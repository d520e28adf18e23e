/*
 * Holds a split-segment token and a reason code. When invoked with an active runtime, it returns
 * that runtime tracker's dispatch-aborted item for them.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.core.AdoptionBatchItem
import ai.prileno.keyboard.core.AdoptionSplitSegmentToken

internal class AbortSplitSegmentDispatchEvent(
    private val token: AdoptionSplitSegmentToken,
    private val reasonCode: String,
) : (AndroidAdoptionRuntime.Active) -> AdoptionBatchItem {
    override fun invoke(current: AndroidAdoptionRuntime.Active): AdoptionBatchItem =
        current.tracker.splitSegmentDispatchAborted(token, reasonCode)
}
