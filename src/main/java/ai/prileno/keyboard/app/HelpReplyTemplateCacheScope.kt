/*
 * Identifies whose cached help-reply templates these are, by user, backend and layout namespace.
 */
package ai.prileno.keyboard.app

internal data class HelpReplyTemplateCacheScope(
    val userId: String,
    val backend: String,
    val layoutNamespace: String = "keyboard_help_reply",
) {
    /**
     * Any namespace other than the default fails, even a non-blank one.
     */
    val isValid: Boolean
        get() = userId.isNotBlank() &&
            backend.isNotBlank() &&
            layoutNamespace == "keyboard_help_reply"
}
