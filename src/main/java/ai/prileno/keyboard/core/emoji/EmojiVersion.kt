/*
 * Holds a version ordered by major then minor and printed as "major.minor", with ZERO as a 0.0
 * constant.
 */
package ai.prileno.keyboard.core.emoji

public data class EmojiVersion(
    public val major: Int,
    public val minor: Int = 0
) : Comparable<EmojiVersion> {
    override fun compareTo(other: EmojiVersion): Int = compareValuesBy(this, other, { value -> value.major }, { value -> value.minor })

    override fun toString(): String = "$major.$minor"

    public companion object {
        public val ZERO: EmojiVersion = EmojiVersion(major = 0, minor = 0)

        public fun parse(string: String): EmojiVersion? {
            // Splits at the first dot only. "13.1.2" leaves minor as "1.2", which fails to parse
            // and returns null, "15" gives 15.0, and a non-numeric major gives null.
            val raw = string.split('.', limit = 2)
            val major = raw[0].toIntOrNull() ?: return null
            val minor = if (raw.size > 1) raw[1].toIntOrNull() ?: return null else 0
            return EmojiVersion(major = major, minor = minor)
        }
    }
}
