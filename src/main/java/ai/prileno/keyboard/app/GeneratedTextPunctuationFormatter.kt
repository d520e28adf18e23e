/*
 * Applies a named punctuation mode to finished generated text, treating only the full-width comma
 * and the full-width full stop as sentence punctuation.
 */
package ai.prileno.keyboard.app

object GeneratedTextPunctuationFormatter {
    /**
     * A null or unknown mode returns the text unchanged. The omit mode drops at most one trailing
     * mark, so text ending in two marks keeps the first of them.
     */
    fun formatFinalText(text: String, modeId: String?): String =
        when (modeId) {
            "replace_chinese_sentence_punctuation_with_space" ->
                text.map { character -> if (isChineseSentencePunctuation(character)) ' ' else character }
                    .joinToString(separator = "")
            "omit_terminal_chinese_sentence_punctuation" ->
                if (isChineseSentencePunctuation(text.lastOrNull())) text.dropLast(1) else text
            else -> text
        }

    fun isChineseSentencePunctuation(character: Char?): Boolean = character == '，' || character == '。'
}
