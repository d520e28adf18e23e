package ai.prileno.keyboard.app

/**
 * Posts a runnable on the service's main handler after the given delay.
 */
internal class AdoptionRemoteDrainPolicyDelay(
    private val service: AgentKeyboardImeService,
) : (Runnable, Long) -> Unit {
    override fun invoke(runnable: Runnable, delayMillis: Long) {
        // Handler delays count uptime, so time in deep sleep does not count.
        service.mainHandler.postDelayed(runnable, delayMillis)
    }
}
