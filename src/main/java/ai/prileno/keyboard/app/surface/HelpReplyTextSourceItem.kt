/*
 * Holds one pasted text piece, a random UUID id and a clipboard version.
 */
package ai.prileno.keyboard.app.surface

import java.util.UUID

data class HelpReplyTextSourceItem(
    val id: String = UUID.randomUUID().toString(),
    val text: String,
    val clipboardVersion: String?,
)
