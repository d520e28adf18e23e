package ai.prileno.keyboard.core.emoji

/**
 * Immutable state of the search keyboard: the mounted page, the shift state and the time of the
 * last shift tap used to detect a Caps Lock double tap.
 */
data class EmojiSearchKeyboardState(
    val page: EmojiSearchKeyboardPage = EmojiSearchKeyboardPage.Alphabet,
    val shiftState: EmojiSearchKeyboardShiftState = EmojiSearchKeyboardShiftState.Off,
    private val lastShiftTapAtMillis: Long? = null
) {
    val usesUppercase: Boolean
        get() = shiftState.usesUppercase

    fun withPage(page: EmojiSearchKeyboardPage): EmojiSearchKeyboardState = copy(page = page)

    /**
     * Off goes to Shifted and records the tap time; Shifted goes to Caps Lock only within 450 ms
     * of that tap, otherwise back to Off; Caps Lock always returns to Off.
     */
    fun shiftTapped(nowMillis: Long): EmojiSearchKeyboardState = when (shiftState) {
        EmojiSearchKeyboardShiftState.Off -> copy(
            shiftState = EmojiSearchKeyboardShiftState.Shifted,
            lastShiftTapAtMillis = nowMillis
        )
        EmojiSearchKeyboardShiftState.Shifted -> {
            val previous = lastShiftTapAtMillis
            // The 0 lower bound rejects a clock that moved backwards: previous 1000 and now 900
            // give -100, so shift resets instead of locking.
            if (previous != null && nowMillis - previous in 0..CAPS_LOCK_DOUBLE_TAP_MILLIS) {
                copy(shiftState = EmojiSearchKeyboardShiftState.CapsLocked)
            } else {
                resetShift()
            }
        }
        // The stale tap time kept here is harmless because the next Off tap overwrites it.
        EmojiSearchKeyboardShiftState.CapsLocked -> resetShift()
    }

    /** Consumes one-shot shift after the next committed letter; Caps Lock deliberately survives it. */
    fun shiftConsumedAfterLetter(): EmojiSearchKeyboardState = if (shiftState == EmojiSearchKeyboardShiftState.Shifted) {
        resetShift()
    } else {
        this
    }

    private fun resetShift(): EmojiSearchKeyboardState = copy(shiftState = EmojiSearchKeyboardShiftState.Off)

    // The shift tap timestamp is not part of equality.
    override fun equals(other: Any?): Boolean {
        if (this === other) {
            return true
        }
        if (other !is EmojiSearchKeyboardState) {
            return false
        }
        return page == other.page && shiftState == other.shiftState
    }

    /**
     * Hashes the same two fields as equals, so states differing only in tap time share a hash.
     */
    override fun hashCode(): Int = page.hashCode() * 31 + shiftState.hashCode()

    companion object {
        const val CAPS_LOCK_DOUBLE_TAP_MILLIS: Long = 450L
    }
}
