/*
 * Session identifier string that construction rejects when empty or only whitespace.
 */
package ai.prileno.keyboard.rime.ime

import kotlin.jvm.JvmInline

@JvmInline
value class DocumentSessionId(
    val value: String,
) {
    init {
        require(value.isNotBlank()) { "DocumentSessionId must not be blank." }
    }
}
