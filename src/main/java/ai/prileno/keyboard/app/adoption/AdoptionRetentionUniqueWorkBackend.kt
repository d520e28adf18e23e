/*
 * Wraps cancelling and enqueueing one-time work under a unique name, with a policy for existing
 * work.
 */
package ai.prileno.keyboard.app.adoption

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest

interface AdoptionRetentionUniqueWorkBackend {
    fun cancelUniqueWork(uniqueWorkName: String)
    fun enqueueUniqueWork(
        uniqueWorkName: String,
        policy: ExistingWorkPolicy,
        request: OneTimeWorkRequest,
    )
}
