/*
 * Holds exactly one lowercase ASCII letter, and it can be created only through fromOrNull because
 * the constructor is private.
 */
package ai.prileno.keyboard.rime.ime

@JvmInline
value class PinyinPartialAppendText private constructor(val value: String) {
    /**
     * Index 0 always exists because fromOrNull only admits single-character strings.
     */
    val scalar: Char
        get() = value[0]

    companion object {
        /** Accepts exactly one lowercase ASCII letter. */
        fun fromOrNull(value: String): PinyinPartialAppendText? {
            val character = value.singleOrNull() ?: return null
            return if (character in 'a'..'z') {
                PinyinPartialAppendText(value)
            } else {
                null
            }
        }
    }
}
