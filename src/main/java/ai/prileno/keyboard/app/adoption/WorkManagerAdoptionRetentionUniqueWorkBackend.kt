/*
 * Forwards each unique-work call unchanged to the WorkManager instance for the stored context,
 * looking it up on every call; nothing is cached or checked here.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

/**
 * Adapter that keeps all WorkManager calls for retention work behind
 * [AdoptionRetentionUniqueWorkBackend].
 */
internal class WorkManagerAdoptionRetentionUniqueWorkBackend(
    private val appContext: Context,
) : AdoptionRetentionUniqueWorkBackend {
    override fun enqueueUniqueWork(
        uniqueWorkName: String,
        policy: ExistingWorkPolicy,
        request: OneTimeWorkRequest,
    ) {
        WorkManager.getInstance(appContext).enqueueUniqueWork(uniqueWorkName, policy, request)
    }

    /**
     * WorkManager cancels every unfinished request in the chain with this name and does nothing if
     * no such chain exists.
     */
    override fun cancelUniqueWork(uniqueWorkName: String) {
        WorkManager.getInstance(appContext).cancelUniqueWork(uniqueWorkName)
    }
}
