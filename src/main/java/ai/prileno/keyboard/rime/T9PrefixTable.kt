package ai.prileno.keyboard.rime

class T9PrefixTable private constructor(
    private val syllables: Map<String, List<String>>,
    private val initials: Map<String, List<String>>,
) {
    /**
     * Syllable readings registered for [code], in file order. Empty when
     * [code] has none.
     */
    fun syllablesFor(code: String): List<String> = syllables[code] ?: emptyList()

    /**
     * Initial-letter readings registered for [code], in file order. Empty
     * when [code] has none.
     */
    fun initialsFor(code: String): List<String> = initials[code] ?: emptyList()

    /**
     * Readings for [code]. When only syllables or only initials are
     * registered, that list is returned as is; when both are, they are
     * merged, deduplicated and sorted. Empty when neither is registered.
     */
    fun readingsFor(code: String): List<String> {
        val syll = syllables[code]
        val init = initials[code]

        if (init == null) {
            if (syll == null) return emptyList()
            return syll
        }
        if (syll == null) return init

        return (syll + init)
            .distinct()
            .sorted()
    }

    /**
     * Look up every contiguous digit prefix of [rawDigits] beginning at
     * [start] whose reading set ([readingsFor]) is nonempty, ordered by
     * ascending prefix length. Prefixes with no readings are omitted, but
     * the lookup continues past them.
     * Empty when [start] == rawDigits.length.
     *
     * @throws IllegalArgumentException when [start] is outside
     *   0..rawDigits.length.
     */
    fun lookupSegment(
        rawDigits: String,
        start: Int = 0,
    ): List<T9PrefixReadings> {
        require(start in 0..rawDigits.length) {
            "start $start out of bounds for '$rawDigits'"
        }
        val out = mutableListOf<T9PrefixReadings>()
        for (end in start + 1..rawDigits.length) {
            val code = rawDigits.substring(start, end)
            val readings = readingsFor(code)
            if (readings.isNotEmpty()) {
                out += T9PrefixReadings(
                    prefixLength = end - start,
                    code = code,
                    readings = readings,
                )
            }
        }
        return out
    }

    companion object {
        /**
         * Parse a table of `[syllables]` and `[initials]` sections, each made
         * of two-field rows whose second field is a comma-separated list of
         * readings. Blank lines and lines starting with `#` are skipped.
         *
         * @throws IllegalArgumentException when a row does not have exactly
         *   two fields, or a row appears before any section header.
         */
        fun fromText(text: String): T9PrefixTable {
            val syllables = mutableMapOf<String, List<String>>()
            val initials = mutableMapOf<String, List<String>>()
            var target: MutableMap<String, List<String>>? = null
            for (line in text.lineSequence()) {
                val stripped = line.trim()
                if (stripped.isEmpty() || stripped.startsWith("#")) continue
                when (stripped) {
                    "[syllables]" -> {
                        target = syllables
                        continue
                    }

                    "[initials]" -> {
                        target = initials
                        continue
                    }
                }
                val parts = stripped.split('\t')
                require(parts.size == 2) { "malformed T9 table row: '$line'" }
                val map = requireNotNull(target) { "row before any [section] header: '$line'" }
                map[parts[0]] = parts[1].split(',')
            }
            return T9PrefixTable(syllables, initials)
        }
    }
}
