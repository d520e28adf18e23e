package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters

/** WorkManager entry point that runs one drain pass through the installed runtime. */
class AdoptionDrainWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {

    override fun doWork(): Result {
        // Unreadable input ends as success, not retry, because the same input data would fail the
        // same way again.
        val token = inputData.toAdoptionDrainToken() ?: return Result.success()
        // No installed runtime yet: ask WorkManager to try again later.
        val decision = AdoptionDrainWorkerRuntime.run(applicationContext, token)
            ?: return Result.retry()
        return when (decision) {
            AdoptionDrainWorkerDecision.Success -> Result.success()
            AdoptionDrainWorkerDecision.Retry -> Result.retry()
        }
    }
}
