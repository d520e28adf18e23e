/*
 * Supplies a new immediate capture dispatcher on each call, backed by an unscoped Android reporter
 * whose gap callback discards everything it is given.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.adoption.AndroidUnscopedAdoptionReporter
import ai.prileno.keyboard.app.adoption.ImmediateAdoptionCaptureDispatcher

internal object LocalHelpReplyAdoptionDispatcherFactory :
    () -> ImmediateAdoptionCaptureDispatcher<HelpReplyAdoptionReporter> {
    override fun invoke(): ImmediateAdoptionCaptureDispatcher<HelpReplyAdoptionReporter> =
        ImmediateAdoptionCaptureDispatcher<HelpReplyAdoptionReporter>(
            AndroidUnscopedAdoptionReporter(LocalHelpReplyAdoptionGapNoOp),
        )
}
