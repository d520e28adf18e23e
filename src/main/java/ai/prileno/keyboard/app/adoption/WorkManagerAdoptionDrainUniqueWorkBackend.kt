/*
 * Adapts AdoptionDrainUniqueWorkBackend to WorkManager, enqueuing each request as unique work
 * under the given name, with the caller's ExistingWorkPolicy deciding how it meets pending work of
 * that name.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

internal class WorkManagerAdoptionDrainUniqueWorkBackend(
    private val appContext: Context,
) : AdoptionDrainUniqueWorkBackend {
    override fun enqueueUniqueWork(
        uniqueWorkName: String,
        policy: ExistingWorkPolicy,
        request: OneTimeWorkRequest,
    ) {
        WorkManager.getInstance(appContext).enqueueUniqueWork(uniqueWorkName, policy, request)
    }
}
