package ai.prileno.keyboard.app

import ai.prileno.keyboard.core.AgentKeyboardApiClient
import ai.prileno.keyboard.core.AuthSession
import ai.prileno.keyboard.core.HelpReplyTemplateSnapshot

/**
 * Holds the session and client captured at construction. All fetching is done by the supplied
 * helper, so this class adds no logic of its own.
 */
internal class TemplateSnapshotFetchAction(
    private val activity: MainActivity,
    private val session: AuthSession,
    private val apiClient: AgentKeyboardApiClient,
    // The local fetch helper of syncTemplates.
    private val fetch: (MainActivity, AuthSession, AgentKeyboardApiClient) -> HelpReplyTemplateSnapshot,
) : () -> HelpReplyTemplateSnapshot {
    override fun invoke(): HelpReplyTemplateSnapshot =
        fetch(activity, session, apiClient)
}
