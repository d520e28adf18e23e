/*
 * Holds only an operation id; as a plain class, two tokens compare by identity.
 */
package ai.prileno.keyboard.core

class AdoptionLifecycleInsertToken(val operationId: String)
