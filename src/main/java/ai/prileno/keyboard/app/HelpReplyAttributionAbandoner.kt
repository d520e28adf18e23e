package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.HelpReplyAdoptionReporter

/**
 * Abandons attribution on the given help-reply reporter; holds no state.
 */
internal object HelpReplyAttributionAbandoner : (HelpReplyAdoptionReporter) -> Unit {
    override fun invoke(reporter: HelpReplyAdoptionReporter) {
        reporter.abandonAttribution()
    }
}
