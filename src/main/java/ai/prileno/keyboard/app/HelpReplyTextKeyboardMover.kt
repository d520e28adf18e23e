package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter

/**
 * Switches the given help-reply reporter to the text keyboard; stateless.
 */
internal object HelpReplyTextKeyboardMover : (HelpReplyAdoptionReporter) -> Unit {
    override fun invoke(reporter: HelpReplyAdoptionReporter) {
        reporter.moveToTextKeyboard()
    }
}
