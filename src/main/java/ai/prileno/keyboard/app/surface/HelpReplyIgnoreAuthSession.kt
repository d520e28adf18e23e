/*
 * Auth-session callback that ignores the session and always returns null.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.AuthSession

private object HelpReplyIgnoreAuthSession :
    (AuthSession) -> Nothing? {
    override fun invoke(session: AuthSession): Nothing? = null
}
