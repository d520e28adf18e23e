package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.OpeningAdoptionReporter

/**
 * Abandons attribution on the given opening reporter; keeps no state.
 */
internal object OpeningAttributionAbandoner : (OpeningAdoptionReporter) -> Unit {
    override fun invoke(reporter: OpeningAdoptionReporter) {
        reporter.abandonAttribution()
    }
}
