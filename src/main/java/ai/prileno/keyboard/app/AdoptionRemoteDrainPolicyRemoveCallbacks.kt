package ai.prileno.keyboard.app

import android.os.Handler

/**
 * Removes pending posts of the given runnable from the handler.
 */
internal class AdoptionRemoteDrainPolicyRemoveCallbacks(
    private val handler: Handler,
) : (Runnable) -> Unit {
    override fun invoke(runnable: Runnable) {
        // Matches by instance, so pass the same Runnable object that was posted.
        handler.removeCallbacks(runnable)
    }
}
