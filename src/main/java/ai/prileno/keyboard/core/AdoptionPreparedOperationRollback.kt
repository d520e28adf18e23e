/*
 * Pairs an operation rollback token with its batch items; module-internal constructor.
 */
package ai.prileno.keyboard.core

data class AdoptionPreparedOperationRollback internal constructor(
    val token: AdoptionOperationRollbackToken,
    val items: List<AdoptionBatchItem>,
)
