/*
 * Lists the two sources an image can come from.
 */
package ai.prileno.keyboard.app.helpreply

enum class HelpReplyImageOrigin {
    Clipboard,
    PhotoPicker,
}
