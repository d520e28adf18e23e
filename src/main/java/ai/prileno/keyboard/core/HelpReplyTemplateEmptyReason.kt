/*
 * Maps the wire strings of the empty-reason header to enum values, trimming the input first.
 */
package ai.prileno.keyboard.core

enum class HelpReplyTemplateEmptyReason(val wireValue: String) {
    UserHidden("user_hidden"),
    TemporarilyUnavailable("temporarily_unavailable"),
    NoPublished("no_published");

    companion object {
        /**
         * Null or unknown input returns null.
         */
        fun fromWireValue(raw: String?): HelpReplyTemplateEmptyReason? =
            entries.firstOrNull { it.wireValue == raw?.trim() }
    }
}
