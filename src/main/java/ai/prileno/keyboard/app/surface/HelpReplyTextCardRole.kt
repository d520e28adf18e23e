/*
 * Four card roles; the enum holds no data or methods.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyTextCardRole {
    Foreground,
    Previous,
    Older,
    Reviewed,
}
