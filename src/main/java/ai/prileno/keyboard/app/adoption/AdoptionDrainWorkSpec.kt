/*
 * Describes one queued drain: its token, a start delay that must not be negative, and a network
 * constraint that defaults to NotRequired.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionDrainWorkSpec(
    val token: AdoptionDrainWorkToken,
    val initialDelayMs: Long,
    val networkConstraint: AdoptionDrainNetworkConstraint = AdoptionDrainNetworkConstraint.NotRequired,
) {
    init {
        require(initialDelayMs >= 0L) { "initialDelayMs must not be negative" }
    }
}
