/*
 * Texts shown when no templates exist, with an optional action label.
 */
package ai.prileno.keyboard.app

internal data class HelpReplyTemplateEmptyPresentation(
    val title: String,
    val detail: String,
    val actionLabel: String?,
    val generationMessage: String,
)
