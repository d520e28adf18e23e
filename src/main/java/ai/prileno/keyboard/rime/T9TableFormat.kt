package ai.prileno.keyboard.rime

/** Section names used in T9 table files. */
object T9TableFormat {
    /**
     * Values include the brackets, so match them exactly as written.
     */
    const val SECTION_SYLLABLES = "[syllables]"
    const val SECTION_INITIALS = "[initials]"
}
