package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter

/**
 * Switches the given opening reporter to the text keyboard; stateless.
 */
internal object OpeningTextKeyboardMover : (OpeningAdoptionReporter) -> Unit {
    override fun invoke(reporter: OpeningAdoptionReporter) {
        reporter.moveToTextKeyboard()
    }
}
