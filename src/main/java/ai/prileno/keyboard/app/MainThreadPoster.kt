package ai.prileno.keyboard.app

internal class MainThreadPoster(private val service: AgentKeyboardImeService) : (() -> Unit) -> Unit {
    override fun invoke(task: () -> Unit) {
        // Handler.post always enqueues, so the task runs later even when called on the main
        // thread.
        service.mainHandler.post { task() }
    }
}
