/*
 * Marks reply adoption content as either a preview or the final version.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyAdoptionContentPhase { Preview, Final }
