/*
 * Single-method seam for enqueueing a named unique one-time WorkManager request under a given
 * existing-work policy.
 */
package ai.prileno.keyboard.app.adoption

import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest

fun interface AdoptionDrainUniqueWorkBackend {
    fun enqueueUniqueWork(
        uniqueWorkName: String,
        policy: ExistingWorkPolicy,
        request: OneTimeWorkRequest,
    )
}
