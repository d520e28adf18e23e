package ai.prileno.keyboard.rime

object RimeKeyCode {
    /**
     * These values use X11 keysym numbering, which Rime key codes follow.
     */
    const val RETURN: Int = 0xff0d
    const val BACKSPACE: Int = 0xff08
    const val ESCAPE: Int = 0xff1b
    const val SPACE: Int = 0x20

    const val F13: Int = 0xffca

    /** An agent revert-once command is F13 with no modifier. */
    internal fun isAgentRevertOnce(code: Int, modifier: Int): Boolean =
        code == F13 && modifier == 0
}
