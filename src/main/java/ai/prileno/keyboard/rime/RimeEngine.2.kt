package ai.prileno.keyboard.rime

import ai.prileno.keyboard.rime.ime.ChineseKeyEvent

/** Lowercase letters, composition text and backspace can be applied on top of the current composition. */
internal val RimeEngineCommand.canRebuildIncrementally: Boolean
    get() = when (this) {
        is RimeEngineCommand.InputCode -> value in 'a'..'z'
        is RimeEngineCommand.InputCompositionText -> true
        else -> this == RimeEngineCommand.Backspace
    }

/**
 * This `when` is an expression with no else branch, so a new RimeEngineCommand type will not
 * compile until it is mapped here. Both InputCode and InputCompositionText become InputLetter: the
 * single character is turned into a one-character string.
 */
internal fun RimeEngineCommand.toKeyEvent(): ChineseKeyEvent = when (this) {
    is RimeEngineCommand.InputCode -> ChineseKeyEvent.InputLetter(value.toString())
    is RimeEngineCommand.InputCompositionText -> ChineseKeyEvent.InputLetter(value)
    is RimeEngineCommand.CommitLiteral -> ChineseKeyEvent.CommitLiteral(value)
    RimeEngineCommand.CommitCompositionText -> ChineseKeyEvent.CommitCompositionText
    RimeEngineCommand.Backspace -> ChineseKeyEvent.Backspace
    is RimeEngineCommand.SetCompositionRawSelection -> ChineseKeyEvent.SetCompositionRawSelection(
        rawSelection
    )
    RimeEngineCommand.Space -> ChineseKeyEvent.Space
    RimeEngineCommand.ReturnKey -> ChineseKeyEvent.ReturnKey
    is RimeEngineCommand.SelectCandidate -> ChineseKeyEvent.SelectCandidate(id)
    is RimeEngineCommand.ChangeCandidatePage -> ChineseKeyEvent.ChangeCandidatePage(backward)
    is RimeEngineCommand.LoadMoreCandidates -> ChineseKeyEvent.LoadMoreCandidates(after)
    is RimeEngineCommand.ReplaceT9Composition -> ChineseKeyEvent.ReplaceT9Composition(
        expectedSource = expectedSource,
        replacementRawInput = replacementRawInput
    )
    RimeEngineCommand.ExpandCandidates -> ChineseKeyEvent.ExpandCandidates
    RimeEngineCommand.Reset -> ChineseKeyEvent.Reset
}
