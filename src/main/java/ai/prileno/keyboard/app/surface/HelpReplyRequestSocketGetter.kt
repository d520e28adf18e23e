/*
 * Returns whatever socket the shared box holds at the moment of the call, which may be null.
 */
package ai.prileno.keyboard.app.surface

import kotlin.jvm.internal.Ref
import okhttp3.WebSocket

internal class HelpReplyRequestSocketGetter(
    private val requestSocket: Ref.ObjectRef<WebSocket?>,
) : () -> WebSocket? {
    override fun invoke(): WebSocket? = requestSocket.element
}
