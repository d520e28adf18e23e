/*
 * Wraps a nonblank fence token string of at most 128 characters.
 */
package ai.prileno.keyboard.app.surface

@JvmInline
value class HelpReplyAdoptionHostFenceToken internal constructor(val value: String) {
    init {
        require(value.isNotBlank() && value.length <= 128)
    }
}
