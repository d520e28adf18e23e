/*
 * Applies the same punctuation modes as GeneratedTextPunctuationFormatter to text that arrives in
 * chunks. A state value is threaded from one consume call to the next. Callers pass each chunk
 * with the state returned by the previous call, then call finish once the stream ends.
 */
package ai.prileno.keyboard.app

object GeneratedTextPunctuationStreamFormatter {
    /**
     * The replace mode works per character, so it needs no state and passes the incoming state
     * through unchanged.
     */
    fun consume(
        state: GeneratedTextPunctuationStreamState,
        text: String,
        modeId: String?
    ): GeneratedTextPunctuationStreamResult =
        when (modeId) {
            "replace_chinese_sentence_punctuation_with_space" ->
                GeneratedTextPunctuationStreamResult(state, GeneratedTextPunctuationFormatter.formatFinalText(text, modeId))
            "omit_terminal_chinese_sentence_punctuation" ->
                consumeOmitTerminal(state, text)
            else -> GeneratedTextPunctuationStreamResult(state, text)
        }

    /**
     * Any mark still held when the stream ends is discarded, never emitted.
     */
    fun finish(state: GeneratedTextPunctuationStreamState): GeneratedTextPunctuationStreamState =
        state.copy(heldTerminalPunctuation = null)

    // Sentence punctuation is held back until more text follows, so a trailing one is dropped on finish.
    private fun consumeOmitTerminal(
        state: GeneratedTextPunctuationStreamState,
        text: String
    ): GeneratedTextPunctuationStreamResult {
        var held = state.heldTerminalPunctuation
        val emitted = buildString {
            text.forEach { character ->
                val release = held
                // A held mark is released as soon as any character follows, even another mark. So
                // "，。x" yields "，。x", and only the very last mark of the whole stream is withheld.
                // Across chunks, "ab。" emits "ab" and holds "。", and a following chunk "c" emits
                // "。c".
                if (release != null) {
                    append(release)
                    held = null
                }
                if (GeneratedTextPunctuationFormatter.isChineseSentencePunctuation(character)) {
                    held = character
                } else {
                    append(character)
                }
            }
        }
        return GeneratedTextPunctuationStreamResult(
            state = GeneratedTextPunctuationStreamState(heldTerminalPunctuation = held),
            text = emitted
        )
    }

}
