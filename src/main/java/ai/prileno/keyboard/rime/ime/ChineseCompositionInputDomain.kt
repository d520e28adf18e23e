package ai.prileno.keyboard.rime.ime

/** Rime input syllabary: full pinyin or T9. */
enum class ChineseCompositionInputDomain {
    /**
     * Exactly one syllabary applies at a time; there is no mixed value.
     */
    FULL_PINYIN,
    T9,
}
