/*
 * Lists the preview actions the reporter's freezeSinglePreview call takes.
 */
package ai.prileno.keyboard.app.surface

enum class HelpReplyAdoptionPreviewAction {
    Edit, Send, Clear,
}
