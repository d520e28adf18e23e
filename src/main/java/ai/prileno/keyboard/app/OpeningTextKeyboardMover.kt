package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter

/**
 * Switches the given opening reporter to the text keyboard; stateless.
 */
private object OpeningTextKeyboardMover : (OpeningAdoptionReporter) -> Unit {
    override fun invoke(reporter: OpeningAdoptionReporter) {
        reporter.moveToTextKeyboard()
    }
}
