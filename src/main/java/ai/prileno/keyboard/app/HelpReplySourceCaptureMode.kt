/*
 * Lists how help reply source text is captured; ExplicitPaste is the only mode.
 */
package ai.prileno.keyboard.app

enum class HelpReplySourceCaptureMode {
    ExplicitPaste,
}
