/*
 * Pairs a work token with a non-negative delay before the work starts.
 */
package ai.prileno.keyboard.app.adoption

data class AdoptionRetentionWorkSpec(
    val token: AdoptionRetentionWorkToken,
    val initialDelayMs: Long,
) {
    init {
        require(initialDelayMs >= 0L) { "initialDelayMs must not be negative" }
    }
}
