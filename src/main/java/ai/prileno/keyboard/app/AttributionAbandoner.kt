package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.ImeAdoptionReporter

/**
 * Abandons attribution on whichever reporter is passed; holds no state itself.
 */
internal object AttributionAbandoner : (ImeAdoptionReporter) -> Unit {
    override fun invoke(reporter: ImeAdoptionReporter) = reporter.abandonAttribution()
}
