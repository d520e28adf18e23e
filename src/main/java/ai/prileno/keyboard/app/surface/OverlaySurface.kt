/*
 * Lists the overlay surfaces; Opening is the one the opening-lines controller checks and renders.
 */
package ai.prileno.keyboard.app.surface

enum class OverlaySurface {
    None,
    HelpReply,
    Opening,
    Phrases,
    Settings,
    Membership,
    Emoji,
}
