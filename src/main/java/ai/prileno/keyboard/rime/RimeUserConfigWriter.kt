package ai.prileno.keyboard.rime

import java.io.File

/** 生成 librime 完整 patch，并提供 Common 策略投影使用的形状。 */
internal object RimeUserConfigWriter {

    internal const val customConfigFileName = "pinyin_simp.custom.yaml"
    const val baseAlphabet = "zyxwvutsrqponmlkjihgfedcba"
    const val nineKeyAlphabet = baseAlphabet + "23456789"
    const val spellingHints: Int = 20

    internal val acceptedEnglishSection = AgentEnglishSection(
        dictionary = "agent_english",
        tag = "abc",
        enableCompletion = true,
        enableSentence = false,
        enableUserDict = false,
        initialQuality = 0.5,
        commentFormat = listOf("xform/.*//"),
    )

    val baseTranslators: List<String> = listOf(
        "punct_translator",
        "script_translator",
    )

    internal val nativeCandidateFilters: List<String> = listOf("uniquifier")

    internal const val englishDependency = "agent_english"

    internal const val englishTranslator = "table_translator@agent_english"

    const val legalAdjacentTranspositionErase =
        "erase/^(AN|BEI|BIE|CHOU|CHUO|COU|CUO|DAI|DEI|DIA|DIE|DIU|DOU|DUI|DUO|EN|ER|GOU|GUO|HOU|HUO|KOU|KUO|LAI|LEI|LIA|LIE|LOU|LUO|MEI|MIE|NA|NE|NEI|NIE|NOU|NUO|PEI|PIE|RE|ROU|RUO|SHOU|SHUO|SOU|SUO|TEI|TIE|TOU|TUO|ZHOU|ZHUO|ZOU|ZUO)$/"

    internal val baseAlgebraPrefix = listOf(
        "erase/^hm$/",
        "erase/^m$/",
        "erase/^n$/",
        "erase/^ng$/",
    )

    internal val adjacentTranspositionAlgebra = listOf(
        "fuzz/^([a-z])([a-z])(.*)$/\\U\\2\\1\\3\\E/",
        "fuzz/^([a-z])([a-z])([a-z])(.*)$/\\U\\1\\3\\2\\4\\E/",
        "fuzz/^([a-z])([a-z])([a-z])([a-z])(.*)$/\\U\\1\\2\\4\\3\\5\\E/",
        "fuzz/^([a-z])([a-z])([a-z])([a-z])([a-z])(.*)$/\\U\\1\\2\\3\\5\\4\\6\\E/",
        "fuzz/^([a-z])([a-z])([a-z])([a-z])([a-z])([a-z])(.*)$/\\U\\1\\2\\3\\4\\6\\5\\7\\E/",
    )

    internal val baseAlgebraSuffix = listOf(
        "abbrev/^([a-z]).+$/$1/",
        "abbrev/^([zcs]h).+$/$1/",
        "derive/^([nl])ue$/$1ve/",
        "derive/^([jqxy])u/$1v/",
        "derive/un$/uen/",
        "derive/ui$/uei/",
        "derive/iu$/iou/",
        "derive/([aeiou])ng$/$1gn/",
        "derive/([dtngkhrzcs])o(u|ng)$/$1o/",
        "derive/ong$/on/",
        "derive/ao$/oa/",
        "derive/([iu])a(o|ng?)$/a$1$2/",
    )

    internal val nineKeyAlgebra = listOf(
        "derive/^(.*)$/\\U\\1\\E/",
        "xlit/ABCDEFGHIJKLMNOPQRSTUVWXYZ/22233344455566677778889999/",
    )

    internal const val lowercaseCorrectionAlgebra =
        "xlit/ABCDEFGHIJKLMNOPQRSTUVWXYZ/abcdefghijklmnopqrstuvwxyz/"

    internal val standardFuzzyPairs: List<PinyinFuzzyPair> =
        PinyinFuzzyPair.values().sortedBy { it.rawValue }

    val baseAlgebra: List<String>
        get() = baseAlgebraPrefix + baseAlgebraSuffix

    internal fun fuzzyRules(pair: PinyinFuzzyPair): List<String> = when (pair) {
        PinyinFuzzyPair.ZZh -> listOf("fuzz/^z([^h])/zh$1/", "fuzz/^zh/z/")
        PinyinFuzzyPair.CCh -> listOf("fuzz/^c([^h])/ch$1/", "fuzz/^ch/c/")
        PinyinFuzzyPair.SSh -> listOf("fuzz/^s([^h])/sh$1/", "fuzz/^sh/s/")
        PinyinFuzzyPair.NL -> listOf("fuzz/^n/l/", "fuzz/^l/n/")
        PinyinFuzzyPair.FH -> listOf("fuzz/^f/h/", "fuzz/^h/f/")
        PinyinFuzzyPair.RL -> listOf("fuzz/^r/l/", "fuzz/^l/r/")
        PinyinFuzzyPair.AnAng -> listOf(
            "fuzz/^an$/ang/",
            "fuzz/([^iuwy])an$/$1ang/",
            "fuzz/^ang$/an/",
            "fuzz/([^iuwy])ang$/$1an/",
        )
        PinyinFuzzyPair.EnEng -> listOf("fuzz/en$/eng/", "fuzz/eng$/en/")
        PinyinFuzzyPair.InIng -> listOf("fuzz/in$/ing/", "fuzz/ing$/in/")
        PinyinFuzzyPair.IanIang -> listOf(
            "fuzz/ian$/iang/",
            "fuzz/^yan$/yang/",
            "fuzz/iang$/ian/",
            "fuzz/^yang$/yan/",
        )
        PinyinFuzzyPair.UanUang -> listOf(
            "fuzz/uan$/uang/",
            "fuzz/^wan$/wang/",
            "fuzz/uang$/uan/",
            "fuzz/^wang$/wan/",
        )
    }

    internal fun enabledFuzzyPairs(
        preferences: PinyinInputPreferences,
    ): List<PinyinFuzzyPair> = if (preferences.fuzzyPinyinEnabled) standardFuzzyPairs else emptyList()

    internal fun algebra(
        preferences: PinyinInputPreferences,
        nineKey: Boolean,
    ): List<String> {
        val fuzzyRulesValue = enabledFuzzyPairs(preferences).flatMap(::fuzzyRules)
        val nineKeyRules = if (nineKey) nineKeyAlgebra else emptyList()
        return baseAlgebraPrefix +
            adjacentTranspositionAlgebra +
            legalAdjacentTranspositionErase +
            fuzzyRulesValue +
            baseAlgebraSuffix +
            lowercaseCorrectionAlgebra +
            nineKeyRules
    }

    /** Android 使用的完整生产 patch。 */
    internal fun productionDocument(
        preferences: PinyinInputPreferences,
    ): FullProductionDocument {
        val enabledPairNames = enabledFuzzyPairs(preferences).map { pair -> pair.rawValue }
        return FullProductionDocument(
            enabledFuzzyPairNames = enabledPairNames,
            sections = listOf(
                ProductionSection.SchemaDependencies(listOf(englishDependency)),
                ProductionSection.EditorBindings("agent_revert_once"),
                ProductionSection.Translators(baseTranslators + englishTranslator),
                ProductionSection.Filters(nativeCandidateFilters),
                ProductionSection.AgentEnglish(acceptedEnglishSection),
                ProductionSection.TranslatorSpellingHints(spellingHints),
                ProductionSection.SpellerAlphabet(nineKeyAlphabet),
                ProductionSection.SpellerAlgebra(algebra(preferences, nineKey = true)),
            ),
        )
    }

    fun customConfigContent(preferences: PinyinInputPreferences): String =
        productionDocument(preferences).render()

    fun customConfigBytes(preferences: PinyinInputPreferences): ByteArray =
        customConfigContent(preferences).toByteArray(Charsets.UTF_8)
    internal fun commonPolicyProjection(preferences: PinyinInputPreferences): String =
        CommonPolicyProjectionV4.project(productionDocument(preferences)).render()

    fun customConfigFile(userDataDirectory: File): File =
        File(userDataDirectory, customConfigFileName)

    internal class CommonPolicyProjectionException(
        message: String,
    ) : IllegalArgumentException(message)

    internal object CommonPolicyProjectionV4 {
        const val schemaVersion = 4

        private val expectedSectionOrder = listOf(
            ProductionSectionKind.SCHEMA_DEPENDENCIES,
            ProductionSectionKind.EDITOR_BINDINGS,
            ProductionSectionKind.TRANSLATORS,
            ProductionSectionKind.FILTERS,
            ProductionSectionKind.AGENT_ENGLISH,
            ProductionSectionKind.TRANSLATOR_SPELLING_HINTS,
            ProductionSectionKind.SPELLER_ALPHABET,
            ProductionSectionKind.SPELLER_ALGEBRA,
        )

        fun project(full: FullProductionDocument): FullProductionDocument {
            val actualKinds = full.sections.map { section -> section.kind }
            if (actualKinds != expectedSectionOrder) {
                throw CommonPolicyProjectionException(
                    "Unexpected Android production section order: $actualKinds",
                )
            }
            if (full != expectedProductionDocument(full.enabledFuzzyPairNames)) {
                throw CommonPolicyProjectionException(
                    "Unexpected Android production policy parameters",
                )
            }
            val algebra = (full.sections[7] as ProductionSection.SpellerAlgebra)
            val projectedAlgebra =
                algebra.rules.dropLast(nineKeyAlgebra.size)
            return FullProductionDocument(
                enabledFuzzyPairNames = full.enabledFuzzyPairNames,
                sections = full.sections.take(5) +
                    ProductionSection.SpellerAlgebra(projectedAlgebra),
            )
        }

        private fun expectedProductionDocument(
            enabledFuzzyPairNames: List<String>,
        ): FullProductionDocument {
            val standardNames = standardFuzzyPairs.map { pair -> pair.rawValue }
            val preferences = when (enabledFuzzyPairNames) {
                emptyList<String>() -> PinyinInputPreferences.factoryDefault
                standardNames -> PinyinInputPreferences(fuzzyPinyinEnabled = true)
                else -> throw CommonPolicyProjectionException(
                    "Unexpected enabled_fuzzy_pairs: $enabledFuzzyPairNames",
                )
            }
            return productionDocument(preferences)
        }
    }

    internal enum class ProductionSectionKind {
        SCHEMA_DEPENDENCIES,
        EDITOR_BINDINGS,
        TRANSLATORS,
        FILTERS,
        AGENT_ENGLISH,
        TRANSLATOR_SPELLING_HINTS,
        SPELLER_ALPHABET,
        SPELLER_ALGEBRA,
    }

    internal data class AgentEnglishSection(
        val dictionary: String,
        val tag: String,
        val enableCompletion: Boolean,
        val enableSentence: Boolean,
        val enableUserDict: Boolean,
        val initialQuality: Double,
        val commentFormat: List<String>,
    )

    internal data class FullProductionDocument(
        val enabledFuzzyPairNames: List<String>,
        val sections: List<ProductionSection>,
    ) {
        internal fun render(): String {
            val lines = mutableListOf(
                "# Generated by Agent Keyboard. Do not edit.",
                "# enabled_fuzzy_pairs: ${enabledFuzzyPairNames.ifEmpty { listOf("(none)") }.joinToString(",")}",
                "",
                "patch:",
            )
            sections.forEach { section -> lines += section.renderedLines() }
            return lines.joinToString(separator = "\n") + "\n"
        }
    }

    internal sealed class ProductionSection(val kind: ProductionSectionKind) {
        data class SchemaDependencies(val values: List<String>) :
            ProductionSection(ProductionSectionKind.SCHEMA_DEPENDENCIES)

        data class EditorBindings(val f13Action: String) :
            ProductionSection(ProductionSectionKind.EDITOR_BINDINGS)

        data class Translators(val values: List<String>) :
            ProductionSection(ProductionSectionKind.TRANSLATORS)

        data class Filters(val values: List<String>) :
            ProductionSection(ProductionSectionKind.FILTERS)

        data class AgentEnglish(val value: AgentEnglishSection) :
            ProductionSection(ProductionSectionKind.AGENT_ENGLISH)

        data class TranslatorSpellingHints(val value: Int) :
            ProductionSection(ProductionSectionKind.TRANSLATOR_SPELLING_HINTS)

        data class SpellerAlphabet(val value: String) :
            ProductionSection(ProductionSectionKind.SPELLER_ALPHABET)

        data class SpellerAlgebra(val rules: List<String>) :
            ProductionSection(ProductionSectionKind.SPELLER_ALGEBRA)

        internal fun renderedLines(): List<String> = when (this) {
            is SchemaDependencies -> listOf("  schema/dependencies:") +
                values.map { value -> "    - $value" }
            is EditorBindings -> listOf(
                "  editor/bindings:",
                "    F13: $f13Action",
            )
            is Translators -> listOf("  engine/translators:") +
                values.map { value -> "    - $value" }
            is Filters -> listOf("  engine/filters:") +
                values.map { value -> "    - $value" }
            is AgentEnglish -> listOf(
                "  agent_english:",
                "    dictionary: ${value.dictionary}",
                "    tag: ${value.tag}",
                "    enable_completion: ${value.enableCompletion}",
                "    enable_sentence: ${value.enableSentence}",
                "    enable_user_dict: ${value.enableUserDict}",
                "    initial_quality: ${value.initialQuality}",
                "    comment_format:",
            ) + value.commentFormat.map { item -> "      - $item" }
            is TranslatorSpellingHints -> listOf("  translator/spelling_hints: $value")
            is SpellerAlphabet -> listOf("  speller/alphabet: $value")
            is SpellerAlgebra -> listOf("  speller/algebra:") +
                rules.map { rule -> "    - $rule" }
        }
    }
}
