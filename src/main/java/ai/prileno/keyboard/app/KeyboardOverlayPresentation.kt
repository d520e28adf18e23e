/*
 * Maps each keyboard input mode to an overlay layout: its height in dp, whether it fully covers
 * the area, and whether the base keyboard stays visible. The when has no else branch, so it must
 * cover every mode and a new mode needs its own branch here.
 */
package ai.prileno.keyboard.app

data class KeyboardOverlayPresentation(
    val visualHeightDp: Int,
    val fullCover: Boolean,
    val showsBaseKeyboard: Boolean,
) {
    companion object {
        fun forMode(mode: KeyboardInputMode): KeyboardOverlayPresentation = when (mode) {
            // Only Phrases and Emoji get the taller 430 dp panel; all other modes use 286 dp.
            KeyboardInputMode.Phrases,
            KeyboardInputMode.Emoji,
            -> KeyboardOverlayPresentation(430, fullCover = true, showsBaseKeyboard = false)

            KeyboardInputMode.HelpReply,
            KeyboardInputMode.Opening,
            KeyboardInputMode.Settings,
            KeyboardInputMode.Membership,
            -> KeyboardOverlayPresentation(286, fullCover = true, showsBaseKeyboard = false)

            // Only these typing modes skip the full cover and keep the base keyboard visible.
            KeyboardInputMode.Pinyin,
            KeyboardInputMode.English,
            KeyboardInputMode.Symbols,
            -> KeyboardOverlayPresentation(286, fullCover = false, showsBaseKeyboard = true)
        }
    }
}
