/*
 * Carries an insert token, its presentation token and batch items together; the constructor is
 * internal to the module.
 */
package ai.prileno.keyboard.core

data class AdoptionPreparedLifecycleInsert internal constructor(
    val token: AdoptionLifecycleInsertToken,
    val presentation: AdoptionLifecyclePresentationToken,
    val items: List<AdoptionBatchItem>,
)
