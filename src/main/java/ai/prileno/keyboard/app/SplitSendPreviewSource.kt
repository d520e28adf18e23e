/*
 * Lists the origins a SplitSendPreviewState can record in its source field.
 */
package ai.prileno.keyboard.app

enum class SplitSendPreviewSource {
    PhraseLibrary,
    ScreenshotOpening,
    HelpReply,
}
