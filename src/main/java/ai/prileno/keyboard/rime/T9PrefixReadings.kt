package ai.prileno.keyboard.rime

data class T9PrefixReadings(
    /** Number of digits this prefix consumed. */
    val prefixLength: Int,
    /** The digit string this prefix covers. */
    val code: String,
    /**
     * Readings registered for [code]: syllables and initials, merged,
     * deduplicated and sorted when both exist.
     */
    val readings: List<String>,
)
