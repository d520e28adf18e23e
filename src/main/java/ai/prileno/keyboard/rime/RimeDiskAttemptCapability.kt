/*
 * Declares an empty class: no state, and equality is by identity.
 */
package ai.prileno.keyboard.rime

class RimeDiskAttemptCapability
