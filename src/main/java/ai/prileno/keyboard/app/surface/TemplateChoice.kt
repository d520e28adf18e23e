/*
 * Describes a selectable template with its reply capabilities, which default to single replies
 * only.
 */
package ai.prileno.keyboard.app.surface

import ai.prileno.keyboard.app.HelpReplyMultipleChoicePlan

internal data class TemplateChoice(
    val id: String,
    val displayName: String,
    val emoji: String,
    val supportsMultipleReplies: Boolean = false,
    val supportedReplyCountModes: List<String> = listOf("single"),
) {
    /**
     * Leaves the decision to HelpReplyMultipleChoicePlan, passing both capability fields.
     */
    fun supportsMultipleReplyChoice(): Boolean = HelpReplyMultipleChoicePlan.supportsMultipleReplyChoice(
        supportsMultipleReplies = supportsMultipleReplies,
        supportedReplyCountModes = supportedReplyCountModes,
    )
}
