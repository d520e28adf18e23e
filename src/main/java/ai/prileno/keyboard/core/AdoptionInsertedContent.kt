/*
 * Holds the batch items tied to one operation and one content instance.
 */
package ai.prileno.keyboard.core

data class AdoptionInsertedContent(
    val contentInstanceId: String,
    val operationId: String,
    val items: List<AdoptionBatchItem>
)
