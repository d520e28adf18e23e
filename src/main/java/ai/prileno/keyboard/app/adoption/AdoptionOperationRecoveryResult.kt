/*
 * Immutable value holding three counts: recovered, quarantined and batches.
 */
package ai.prileno.keyboard.app.adoption

internal data class AdoptionOperationRecoveryResult(
    val recoveredCount: Int,
    val quarantinedCount: Int,
    val batchCount: Int,
)
