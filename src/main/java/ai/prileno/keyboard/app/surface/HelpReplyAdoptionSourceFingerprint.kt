package ai.prileno.keyboard.app.surface

/** Opaque source identity; non-blank and at most 128 characters. */
@JvmInline
value class HelpReplyAdoptionSourceFingerprint(val value: String) {
    /**
     * Blank or over 128 characters throws IllegalArgumentException when constructed.
     */
    init {
        require(value.isNotBlank())
        require(value.length <= 128)
    }
}
