/*
 * A split send's content id, send id and segment texts, compared by reference.
 */
package ai.prileno.keyboard.core

class AdoptionSplitSendToken(
    val contentInstanceId: String,
    val sendOperationId: String,
    val segments: List<String>,
)
