package ai.prileno.keyboard.rime.ime

/** Handles Chinese composition events. */
interface ChineseCompositionEngine {
    fun handle(event: ChineseCompositionEvent): ChineseInputResult
    /**
     * Unlike handling the Reset event, reset() yields no ChineseInputResult.
     */
    fun reset()
}
