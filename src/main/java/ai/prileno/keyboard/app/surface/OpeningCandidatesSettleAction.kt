/*
 * Commits the final lease's presentation through the reporter it is handed, returning that
 * reporter's settlement.
 */
package ai.prileno.keyboard.app.surface

internal class OpeningCandidatesSettleAction(
    private val finalLease: OpeningAdoptionFinalLease,
) : (OpeningAdoptionReporter) -> OpeningAdoptionSettlement? {
    override fun invoke(settleOnce: OpeningAdoptionReporter): OpeningAdoptionSettlement =
        settleOnce.presentationCommitted(finalLease)
}
