/*
 * Implements AdoptionCaptureDispatcher by handing reporter work to a shared AdoptionCaptureLane
 * under a single owner instead of running it on the caller's thread. Only prepare carries a start
 * deadline, computed as the current uptime plus an admission window; settle and settleOnce are
 * passed to the lane without one. Eligibility is read from the reporter directly, and only the
 * expiry it triggers goes through the lane.
 */
package ai.prileno.keyboard.app.adoption

import ai.prileno.keyboard.app.surface.AdoptionLiveContentEligibility
import ai.prileno.keyboard.app.surface.ImeAdoptionReporter

internal class LaneAdoptionCaptureDispatcher<Reporter : ImeAdoptionReporter>(
    private val reporter: Reporter,
    private val lane: AdoptionCaptureLane,
    private val owner: AdoptionCaptureOwner,
    private val nowUptimeMs: () -> Long,
    private val prepareAdmissionMs: Long = DEFAULT_PREPARE_ADMISSION_MS,
) : AdoptionCaptureDispatcher<Reporter> {
    init {
        // Negative windows are rejected, which also keeps saturatedAdd's overflow check valid,
        // since that check assumes a non-negative increment.
        require(prepareAdmissionMs >= 0)
    }

    override fun liveContentEligibility(): AdoptionLiveContentEligibility =
        when (val eligibility = reporter.liveContentEligibility()) {
            is AdoptionLiveContentEligibility.Expired -> {
                // Expiry mutates reporter state, so it runs through the lane.
                lane.settle(owner) { reporter.expireLiveContent(eligibility.content) }
                AdoptionLiveContentEligibility.NotAttributed
            }

            is AdoptionLiveContentEligibility.Attributed,
            AdoptionLiveContentEligibility.NotAttributed,
            -> eligibility
        }

    /**
     * With now at 1000 ms and the default 250 ms window, the lane gets a start deadline of 1250
     * ms.
     */
    override fun <Fence : Any, Result> prepare(
        fence: Fence,
        operation: Reporter.() -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt =
        lane.prepareOnce(
            owner = owner,
            fence = fence,
            startDeadlineUptimeMs = saturatedAdd(nowUptimeMs(), prepareAdmissionMs),
            operation = { reporter.operation() },
            deliverOnMain = deliverOnMain,
        )

    override fun settle(operation: Reporter.() -> Unit) {
        lane.settle(owner) { reporter.operation() }
    }

    override fun <Fence : Any, Result> settleOnce(
        fence: Fence,
        operation: Reporter.() -> Result,
        deliverOnMain: (AdoptionLaneDelivery<Fence, Result>) -> Unit,
    ): AdoptionCaptureAttempt =
        lane.settleOnce(
            owner = owner,
            fence = fence,
            operation = { reporter.operation() },
            deliverOnMain = deliverOnMain,
        )

    private companion object {
        const val DEFAULT_PREPARE_ADMISSION_MS = 250L

        // Clamps instead of wrapping: value Long.MAX_VALUE - 100 plus 250 returns Long.MAX_VALUE,
        // since 100 < 250.
        fun saturatedAdd(value: Long, increment: Long): Long =
            if (Long.MAX_VALUE - value < increment) Long.MAX_VALUE else value + increment
    }
}
