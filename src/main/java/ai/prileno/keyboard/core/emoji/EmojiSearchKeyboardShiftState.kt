package ai.prileno.keyboard.core.emoji

/** Shift behavior of the search keyboard. */
enum class EmojiSearchKeyboardShiftState {
    Off,
    Shifted,
    CapsLocked;

    /**
     * Both Shifted and CapsLocked type uppercase; only Off types lowercase.
     */
    val usesUppercase: Boolean
        get() = this != Off
}
