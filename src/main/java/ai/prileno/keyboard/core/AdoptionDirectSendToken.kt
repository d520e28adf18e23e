/*
 * Groups three identifiers; as a plain class, two instances are equal only by reference.
 */
package ai.prileno.keyboard.core

class AdoptionDirectSendToken(
    val contentInstanceId: String,
    val operationId: String,
    val sendOperationId: String,
)
