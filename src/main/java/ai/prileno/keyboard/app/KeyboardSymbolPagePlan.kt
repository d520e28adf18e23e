/*
 * Plans the numbers and symbols pages: which page a key leads to and, for a language and a
 * non-alphabet page, the rows and key labels to show. The modifier key toggles between Numbers and
 * Symbols and opens Symbols from the alphabet, while the alphabet shortcut always opens Numbers.
 * presentation picks one of four fixed row tables. It also derives the page-swap label, the bottom
 * punctuation, the return label and the input mode from the language and the page.
 */
package ai.prileno.keyboard.app

internal object KeyboardSymbolPagePlan {
    val alphabetPage: KeyboardPage = KeyboardPage.Alphabet

    fun pageAfterAlphabetShortcut(): KeyboardPage = KeyboardPage.Numbers

    fun pageAfterModifier(page: KeyboardPage): KeyboardPage = when (page) {
        KeyboardPage.Numbers -> KeyboardPage.Symbols
        KeyboardPage.Symbols -> KeyboardPage.Numbers
        KeyboardPage.Alphabet -> KeyboardPage.Symbols
    }

    fun presentation(
        language: KeyboardSymbolLanguage,
        page: KeyboardPage,
    ): KeyboardSymbolPagePresentation {
        // Passing Alphabet throws IllegalArgumentException here, so the error branch below is
        // never reached for it.
        require(page != KeyboardPage.Alphabet)

        val rows = when (language to page) {
            KeyboardSymbolLanguage.Chinese to KeyboardPage.Numbers -> chineseNumberRows
            KeyboardSymbolLanguage.Chinese to KeyboardPage.Symbols -> chineseSymbolRows
            KeyboardSymbolLanguage.English to KeyboardPage.Numbers -> englishNumberRows
            KeyboardSymbolLanguage.English to KeyboardPage.Symbols -> englishSymbolRows
            else -> error("Alphabet has no symbol presentation")
        }
        val isNumberPage = page == KeyboardPage.Numbers
        return KeyboardSymbolPagePresentation(
            language,
            page,
            rows,
            if (page == KeyboardPage.Symbols) "123" else "符号",
            if (isNumberPage) {
                when (language) {
                    KeyboardSymbolLanguage.Chinese -> KeyboardSymbolBottomCharacters("，", "。")
                    KeyboardSymbolLanguage.English -> KeyboardSymbolBottomCharacters(",", ".")
                }
            } else KeyboardSymbolBottomCharacters("<", ">"),
            if (language == KeyboardSymbolLanguage.Chinese) "返回" else "ABC",
            if (language == KeyboardSymbolLanguage.Chinese) "拼音" else "English",
            if (language == KeyboardSymbolLanguage.Chinese) {
                KeyboardInputMode.Pinyin
            } else KeyboardInputMode.English,
        )
    }

    /**
     * Each table has rows of 10, 10 and 7 keys. The two number tables differ only in the bracket
     * forms and the third-row punctuation.
     */
    private val chineseNumberRows = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("@", "#", "$", "_", "&", "-", "+", "（", "）", "/"),
        listOf("、", "“", "”", "：", "；", "！", "？"),
    )

    private val chineseSymbolRows = listOf(
        listOf("~", "`", "|", "·", "√", "π", "÷", "×", "*", "§"),
        listOf("£", "¢", "€", "¥", "^", "°", "=", "「", "」", "\\"),
        listOf("%", "‘", "’", "™", "✓", "［", "］"),
    )

    private val englishNumberRows = listOf(
        listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "0"),
        listOf("@", "#", "$", "_", "&", "-", "+", "(", ")", "/"),
        listOf("*", "\"", "'", ":", ";", "!", "?"),
    )

    private val englishSymbolRows = listOf(
        listOf("~", "`", "|", "·", "√", "π", "÷", "×", "§", "Δ"),
        listOf("£", "¢", "€", "¥", "^", "°", "=", "{", "}", "\\"),
        listOf("%", "©", "®", "™", "✓", "[", "]"),
    )
}
