package ai.prileno.keyboard.app

internal class SymbolStateUpdater(
    private val service: AgentKeyboardImeService,
    private val sourceLanguage: KeyboardSymbolLanguage,
    private val page: KeyboardPage,
) : () -> Unit {
    /**
     * Writes back the language and page captured when this was built.
     */
    override fun invoke() {
        service.symbolLanguage = sourceLanguage
        service.symbolPage = page
    }
}
