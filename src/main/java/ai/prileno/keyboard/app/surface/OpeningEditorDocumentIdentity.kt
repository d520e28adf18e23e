/*
 * Document token checked on construction: it must be non-blank and at most 128 characters, or
 * IllegalArgumentException is thrown.
 */
package ai.prileno.keyboard.app.surface

import kotlin.jvm.JvmInline

@JvmInline
value class OpeningEditorDocumentIdentity(
    val stableToken: String
) {
    init {
        require(stableToken.isNotBlank())
        require(stableToken.length <= 128)
    }
}
