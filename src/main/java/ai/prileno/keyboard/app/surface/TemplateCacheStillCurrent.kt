/*
 * Predicate that is true only while the controller's template cache scope equals the request's
 * scope and the request's sequence token is still current in the controller's refresh epoch.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyTemplateCacheScope

internal class TemplateCacheStillCurrent(
    private val controller: HelpReplyOverlayController,
    private val requestScope: HelpReplyTemplateCacheScope,
    private val requestSequence: AtomicGenerationEpoch.Token,
) : () -> Boolean {

    override fun invoke(): Boolean =
        controller.currentHelpReplyTemplateCacheScope() == requestScope &&
            controller.helpReplyTemplateRefreshSequence.isCurrent(requestSequence)
}
