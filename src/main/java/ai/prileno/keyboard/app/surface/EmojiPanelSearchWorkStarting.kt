/*
 * Starts one search request and passes that request with its result to a completion callback.
 * Closing stops further work.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.core.emoji.EmojiPanelSearchRequest
import ai.prileno.keyboard.core.emoji.EmojiPanelSearchWorkResult

internal interface EmojiPanelSearchWorkStarting : AutoCloseable {
    fun start(
        request: EmojiPanelSearchRequest,
        completion: (EmojiPanelSearchRequest, EmojiPanelSearchWorkResult) -> Unit,
    )
}
