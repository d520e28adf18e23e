/*
 * Lists the two modes a SplitSendPreviewState can hold; SplitSend is the default.
 */
package ai.prileno.keyboard.app

enum class SplitSendPreviewMode {
    SplitSend,
    ReplyChoice,
}
