package ai.prileno.keyboard.app.typing

import ai.prileno.keyboard.rime.ime.DocumentSessionId

/**
 * The input method's session on one editor: its document id, the field's policy and the engine
 * port claimed for it. Compared by identity, so ActiveImeSessionOwner's isCurrent and compareClear
 * act on exactly this session, never on a newer one for the same document.
 */
internal class ActiveImeSession(
    val sessionId: DocumentSessionId,
    val fieldPolicy: EditorFieldPolicy,
    val port: RimeSessionPort,
)
