/*
 * Tells whether a reply generation is the first one or a regeneration.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyAdoptionGenerationCause { Initial, Regenerate }
