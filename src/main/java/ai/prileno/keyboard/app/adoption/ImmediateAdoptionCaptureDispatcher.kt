/*
 * Implements AdoptionCaptureDispatcher without any lane: every reporter operation runs
 * synchronously on the calling thread, so each result is delivered before the method returns.
 * prepare and settleOnce behave identically, wrapping the operation's result or exception in an
 * AdoptionLaneDelivery, passing it to deliverOnMain and numbering the attempt from one shared
 * counter.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentEligibility
import ai.prileno.keyboard.app.surface.ImeAdoptionReporter

/**
 * Runs each operation immediately on the caller's thread, so every attempt is already settled
 * when the method returns.
 */
internal class ImmediateAdoptionCaptureDispatcher<Reporter : ImeAdoptionReporter>(
    private val reporter: Reporter,
) : AdoptionCaptureDispatcher<Reporter> {
    /**
     * Pre-incremented on each attempt, so attempts are numbered 1, 2, 3 and so on.
     */
    private var nextAttempt = 0L

    override fun liveContentEligibility(): AdoptionLiveContentEligibility =
        when (val eligibility = reporter.liveContentEligibility()) {
            is AdoptionLiveContentEligibility.Expired -> {
                // Expiry runs inline and the caller sees NotAttributed, so expired content is
                // never reported as attributed.
                reporter.expireLiveContent(eligibility.content)
                AdoptionLiveContentEligibility.NotAttributed
            }

            is AdoptionLiveContentEligibility.Attributed,
            AdoptionLiveContentEligibility.NotAttributed,
            -> eligibility
        }

    override fun <Fence : Any, Result> prepare(
        fence: Fence,
        operation: Reporter.() -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt {
        val delivery = try {
            AdoptionLaneDelivery.Completed(fence, reporter.operation())
        } catch (e: Exception) {
            // An Exception thrown by the operation becomes an OperationFailed delivery instead of
            // escaping to the caller.
            AdoptionLaneDelivery.Unavailable(fence, AdoptionLaneUnavailableReason.OperationFailed)
        }
        // deliverOnMain is invoked directly on the current thread, before the attempt number is
        // assigned.
        deliverOnMain(delivery)
        return AdoptionCaptureAttempt(++nextAttempt)
    }

    override fun settle(operation: Reporter.() -> Unit) {
        // Any failure from the operation is swallowed and nothing is delivered.
        runCatching { reporter.operation() }
    }

    override fun <Fence : Any, Result> settleOnce(
        fence: Fence,
        operation: Reporter.() -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt {
        val delivery = try {
            AdoptionLaneDelivery.Completed(fence, reporter.operation())
        } catch (e: Exception) {
            AdoptionLaneDelivery.Unavailable(fence, AdoptionLaneUnavailableReason.OperationFailed)
        }
        deliverOnMain(delivery)
        return AdoptionCaptureAttempt(++nextAttempt)
    }
}
