/*
 * Holds only a presentation id; as a plain class, two tokens compare by identity.
 */
package ai.prileno.keyboard.core

class AdoptionLifecyclePresentationToken(val presentationId: String)
