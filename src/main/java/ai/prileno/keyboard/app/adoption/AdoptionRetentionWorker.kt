package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

class AdoptionRetentionWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {
    override fun doWork(): Result {
        // A null token from the input data ends the work as success instead of retrying.
        val token = inputData.toAdoptionRetentionToken() ?: return Result.success()
        return when (
            AdoptionRetentionWorkerRuntime.run(applicationContext, token)
        ) {
            AdoptionRetentionWorkerDecision.Success -> Result.success()
            // A null decision from the runtime is retried the same as an explicit Retry.
            AdoptionRetentionWorkerDecision.Retry,
            null,
            -> Result.retry()
        }
    }
}
