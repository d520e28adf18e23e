package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentEligibility
import ai.prileno.keyboard.app.surface.ImeAdoptionReporter

internal interface AdoptionCaptureDispatcher<Reporter : ImeAdoptionReporter> {
    fun liveContentEligibility(): AdoptionLiveContentEligibility

    /**
     * The operation runs with the reporter as its receiver. Its result reaches deliverOnMain as an
     * AdoptionLaneDelivery typed by the fence.
     */
    fun <Fence : Any, Result> prepare(
        fence: Fence,
        operation: Reporter.() -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt

    fun <Fence : Any, Result> settleOnce(
        fence: Fence,
        operation: Reporter.() -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt

    fun settle(operation: Reporter.() -> Unit)
}
