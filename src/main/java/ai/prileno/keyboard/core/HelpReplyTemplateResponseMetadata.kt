/*
 * Carries the parsed header values, and init repeats the header checks so that direct construction
 * also throws on a wrong namespace or negative counters.
 */
package ai.prileno.keyboard.core

data class HelpReplyTemplateResponseMetadata(
    val layoutNamespace: String,
    val systemPolicyEpoch: Long,
    val preferenceRevision: Long,
    val emptyReason: HelpReplyTemplateEmptyReason? = null,
) {
    init {
        require(layoutNamespace == "keyboard_help_reply")
        require(systemPolicyEpoch >= 0L)
        require(preferenceRevision >= 0L)
    }
}
