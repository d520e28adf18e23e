/*
 * Turns a host read result into the whole surrounding text, before plus after the cursor, for the
 * terminal callback. The callback gets null when the read was not applied, returned no surrounding
 * text, or the host context is no longer current.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.typing.CommandPayload
import ai.prileno.keyboard.app.typing.CommandResult
import ai.prileno.keyboard.app.typing.FeatureHostContext

internal class RequestHostTextCallback(
    private val terminal: (String?) -> Unit,
    private val coordinator: SplitSendCoordinator,
    private val hostContext: FeatureHostContext,
) : (CommandResult) -> Unit {
    override fun invoke(result: CommandResult) {
        val payload = (result as? CommandResult.Applied)?.payload
        terminal(
            if (payload is CommandPayload.SurroundingText &&
                coordinator.featureHost.isCurrent(hostContext)) {
                payload.beforeCursor + payload.afterCursor
            } else {
                null
            },
        )
    }
}
