package ai.prileno.keyboard.rime.ime

import ai.prileno.keyboard.rime.PinyinPreedit

/**
 * Pairs the raw T9 input with the pinyin preedit derived from the displayed composition.
 */
data class T9CompositionSource(
    val rawInput: String,
    val pinyinPreedit: PinyinPreedit,
) {
    /** Text of the pinyin preedit as shown to the host. */
    val visibleText: String
        get() = pinyinPreedit.hostString

    companion object {
        fun from(snapshot: ChineseCompositionSnapshot): T9CompositionSource? {
            // Only a T9 snapshot whose raw input and display preedit are both non-empty yields a
            // source.
            if (snapshot.inputDomain != ChineseCompositionInputDomain.T9 ||
                snapshot.rawInput.isEmpty() ||
                snapshot.displayPreedit.isEmpty()
            ) {
                return null
            }

            // An out-of-range highlighted index falls back to the first candidate. With no
            // candidates, the annotation is empty.
            val expectedCandidate = snapshot.candidates.getOrNull(snapshot.candidatePage.highlightedCandidateIndex)
                ?: snapshot.candidates.firstOrNull()
            return T9CompositionSource(
                rawInput = snapshot.rawInput,
                pinyinPreedit = PinyinPreedit.of(
                    snapshot.displayPreedit,
                    expectedCandidate?.annotation.orEmpty(),
                ),
            )
        }
    }
}
