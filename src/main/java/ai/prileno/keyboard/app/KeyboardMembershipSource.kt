/*
 * Lists three membership entry sources, each paired with a fixed snake_case string exposed as
 * intentSource.
 */
package ai.prileno.keyboard.app

internal enum class KeyboardMembershipSource(val intentSource: String) {
    Settings(intentSource = "keyboard_settings"),
    HelpReplyInsufficientCredits(intentSource = "help_reply_insufficient_credits"),
    OpeningInsufficientCredits(intentSource = "screenshot_opening_insufficient_credits"),
}
