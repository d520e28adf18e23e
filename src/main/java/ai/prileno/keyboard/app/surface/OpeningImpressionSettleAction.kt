/*
 * Records an impression for the final lease's presentation through the handed reporter; the
 * reporter may return null.
 */
package ai.prileno.keyboard.app.surface

internal class OpeningImpressionSettleAction(
    private val finalLease: OpeningAdoptionFinalLease,
) : (OpeningAdoptionReporter) -> OpeningAdoptionImpressionSettlement? {
    override fun invoke(settleOnce: OpeningAdoptionReporter): OpeningAdoptionImpressionSettlement? =
        settleOnce.presentationImpressed(finalLease.presentation)
}
