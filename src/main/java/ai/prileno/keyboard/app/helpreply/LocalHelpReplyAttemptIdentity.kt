/*
 * An attempt id counts as local when it is an onboarding fixture id or an internal override id.
 */
package ai.prileno.keyboard.app.helpreply

import ai.prileno.keyboard.core.OnboardingFixtureHelpReply

object LocalHelpReplyAttemptIdentity {
    fun isLocalAttemptId(attemptId: String): Boolean =
        OnboardingFixtureHelpReply.isFixtureAttemptId(attemptId) ||
            InternalHelpReplyLocalResult.isAttemptId(attemptId)
}
