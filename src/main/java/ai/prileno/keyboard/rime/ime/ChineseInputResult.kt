/*
 * Outcome of one key event; by default the key is consumed and no host edits are made.
 */
package ai.prileno.keyboard.rime.ime

data class ChineseInputResult(
    val composition: ChineseCompositionSnapshot,
    val hostActions: List<HostTextEdit> = emptyList(),
    val keyDisposition: ChineseKeyDisposition = ChineseKeyDisposition.CONSUMED,
    val diagnostic: ChineseInputDiagnostic? = null,
    val commandOutcome: EngineCommandOutcome? = null,
)
