package ai.prileno.keyboard.app

import ai.prileno.keyboard.app.surface.AtomicGenerationEpoch
import java.util.concurrent.atomic.AtomicBoolean

internal class MembershipRefreshResume(
    private val resumed: AtomicBoolean,
    private val service: AgentKeyboardImeService,
    private val timeout: Runnable,
    private val generation: AtomicGenerationEpoch.Token,
) : () -> Unit {
    override fun invoke() {
        // Only the first call passes; it cancels the pending timeout and then resumes with the
        // captured generation token.
        if (resumed.compareAndSet(false, true)) {
            service.mainHandler.removeCallbacks(timeout)
            service.resumeMembershipRefreshAfterWait(generation)
        }
    }
}
