package ai.prileno.keyboard.rime

import java.io.File

/**
 * Host-side generator for the T9 prefix table (`t9_prefix_table.txt`).
 *
 * Source: the reading column of `pinyin_simp.dict.yaml`, filtered to canonical
 * syllables and converted to T9 digit codes by pure `xlit` (letter→digit), with no
 * erase / abbrev / derive / fuzz re-encoding. Initials are enumerated separately.
 *
 * The rendered text is written both to the module asset and to the shared golden file.
 */
internal object T9PrefixTableGenerator {

    const val ASSET_RELATIVE_PATH = "src/main/assets/agent_t9/t9_prefix_table.txt"
    const val GOLDEN_RELATIVE_PATH = "../../shared/rime/golden/android/t9_prefix_table.txt"
    private const val DICT_RELATIVE_PATH =
        "src/main/assets/RimeSharedSupport/pinyin_simp.dict.yaml"

    // Entries of the separate [initials] section.
    val mandarinInitials: List<String> =
        listOf(
            "b", "p", "m", "f", "d", "t", "n", "l", "g", "k", "h", "j", "q", "x",
            "zh", "ch", "sh", "r", "z", "c", "s", "y", "w",
        )

    data class Tables(
        // T9 code -> canonical syllables (ascending)
        val syllables: Map<String, List<String>>,
        // T9 code -> Mandarin initials (ascending)
        val initials: Map<String, List<String>>,
    )

    /** letterKey -> digitKey from `xlit/<from>/<to>/` (e.g. ABC…→22233344…). */
    fun parseXlit(rule: String): Map<Char, Char> {
        require(rule.startsWith("xlit/")) { "not an xlit rule: '$rule'" }
        val parts = rule.removePrefix("xlit/").removeSuffix("/").split("/")
        val from = parts[0]
        val to = parts[1]
        require(from.length == to.length) { "xlit from/to length mismatch: '$rule'" }
        return from.zip(to).toMap()
    }

    /** Encode a lowercase spelling to its T9 digit code via pure xlit (no re-encoding). */
    private fun toCode(spelling: String, xlit: Map<Char, Char>): String =
        buildString(spelling.length) {
            for (ch in spelling.uppercase()) {
                append(requireNotNull(xlit[ch]) { "no xlit mapping for '$ch$spelling'" })
            }
        }

    /**
     * Canonical syllable set: the `a-z` tokens from the reading column of the dictionary
     * body (the lines after the `...` header terminator); comment and empty lines and
     * tokens with other characters are dropped.
     */
    fun canonicalSyllables(dictText: String): Set<String> {
        val syllables = sortedSetOf<String>()
        var inData = false
        for (line in dictText.lineSequence()) {
            if (!inData) {
                if (line.trim() == "...") inData = true
                continue
            }
            if (line.isEmpty() || line.startsWith("#")) continue
            val cols = line.split('\t')
            if (cols.size < 2) continue
            for (tok in cols[1].trim().split(' ')) {
                if (tok.isNotEmpty() && tok.all { it in 'a'..'z' }) syllables.add(tok)
            }
        }
        return syllables
    }

    fun build(dictText: String, xlitRule: String): Tables {
        val xlit = parseXlit(xlitRule)
        val syllables = sortedMapOf<String, MutableSet<String>>()
        for (syl in canonicalSyllables(dictText)) {
            syllables.getOrPut(toCode(syl, xlit)) { sortedSetOf() }.add(syl)
        }
        val initials = sortedMapOf<String, MutableSet<String>>()
        for (init in mandarinInitials) {
            initials.getOrPut(toCode(init, xlit)) { sortedSetOf() }.add(init)
        }
        return Tables(
            syllables = syllables.mapValues { it.value.toList() },
            initials = initials.mapValues { it.value.toList() },
        )
    }

    fun render(tables: Tables): String {
        val syllableCount = tables.syllables.values.sumOf { it.size }
        val initialCount = tables.initials.values.sumOf { it.size }
        // Distinct entries per code over the union of both sections.
        val codes = (tables.syllables.keys + tables.initials.keys).toSortedSet()
        var entryCount = 0
        for (code in codes) {
            entryCount += (tables.syllables[code].orEmpty() + tables.initials[code].orEmpty()).distinct().size
        }

        val sb = StringBuilder()
        sb.append("# Agent Keyboard 九键 T9 前缀表 —— 生成物，请勿手改。\n")
        sb.append("# 来源：RimeSharedSupport/pinyin_simp.dict.yaml 的规范单音节，仅套 xlit（字母→数字）。\n")
        sb.append("# 排除全部 erase/abbrev/derive/fuzz 派生（容错拼写不进纠错列）；声母档独立枚举。\n")
        sb.append("# 重生成：REGEN_T9=1 ./gradlew :rime:testDebugUnitTest --tests '*T9PrefixTableGoldenTest'\n")
        sb.append("# xlit: ABCDEFGHIJKLMNOPQRSTUVWXYZ -> 22233344455566677778889999\n")
        sb.append(
            "# syllables: $syllableCount in ${tables.syllables.size} codes; initials: $initialCount / ${tables.initials.size}; codes: ${codes.size}; entries: $entryCount\n"
        )
        sb.append("[syllables]\n")
        for ((code, sylls) in tables.syllables) {
            sb.append(code).append('\t').append(sylls.joinToString(",")).append('\n')
        }
        sb.append("[initials]\n")
        for ((code, inits) in tables.initials) {
            sb.append(code).append('\t').append(inits.joinToString(",")).append('\n')
        }
        return sb.toString()
    }

    fun generate(moduleDir: File = File(".")): String {
        val dictText = File(moduleDir, DICT_RELATIVE_PATH).readText()
        val xlitRule = RimeUserConfigWriter.nineKeyAlgebra.single { it.startsWith("xlit/") }
        return render(build(dictText, xlitRule))
    }

    fun writeArtifacts(moduleDir: File = File(".")) {
        val text = generate(moduleDir)
        File(moduleDir, ASSET_RELATIVE_PATH).apply { parentFile?.mkdirs() }.writeText(text)
        File(moduleDir, GOLDEN_RELATIVE_PATH).apply { parentFile?.mkdirs() }.writeText(text)
    }

    @JvmStatic
    fun main(args: Array<String>) {
        val moduleDir = if (args.isEmpty()) File(".") else File(args[0])
        writeArtifacts(moduleDir)
        println("Wrote T9 prefix table to $ASSET_RELATIVE_PATH and $GOLDEN_RELATIVE_PATH")
    }
}
