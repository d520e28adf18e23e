/*
 * Lists the four outcomes reported when an insert is settled.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyAdoptionInsertResolution {
    Applied, Rejected, Unknown, StaleContext,
}
