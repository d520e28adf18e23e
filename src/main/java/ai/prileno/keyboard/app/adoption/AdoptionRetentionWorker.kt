/*
 * Turns a work spec into a one-time request whose input data carries the token, with exponential
 * backoff starting at ten seconds and a shared tag. When the work runs, the token is decoded and
 * passed to AdoptionRetentionWorkerRuntime. The runtime's decision then maps onto a success or
 * retry result.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Data
import androidx.work.OneTimeWorkRequest
import androidx.work.Worker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

class AdoptionRetentionWorker(
    appContext: Context,
    workerParameters: WorkerParameters,
) : Worker(appContext, workerParameters) {
    override fun doWork(): Result {
        // Input without a usable token ends as success, so malformed work is not retried.
        val token = inputData.toAdoptionRetentionToken() ?: return Result.success()
        return when (
            AdoptionRetentionWorkerRuntime.run(applicationContext, token)
        ) {
            AdoptionRetentionWorkerDecision.Success -> Result.success()
            AdoptionRetentionWorkerDecision.Retry,
            null,
            -> Result.retry()
        }
    }
}

private const val INPUT_STORAGE_GENERATION = "storage_generation"
private const val INPUT_RETENTION_EPOCH = "retention_epoch"
/**
 * Returned by getLong when the epoch is missing; because it is negative, decoding yields null.
 */
private const val INVALID_EPOCH = -1L
private const val MIN_BACKOFF_MS: Long = 10_000L

fun AdoptionRetentionWorkSpec.toWorkRequest(): OneTimeWorkRequest =
    OneTimeWorkRequest.Builder(AdoptionRetentionWorker::class.java)
        .setInputData(toWorkData(token))
        .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, MIN_BACKOFF_MS, TimeUnit.MILLISECONDS)
        .addTag(WORK_TAG)
        .build()

private fun toWorkData(token: AdoptionRetentionWorkToken): Data =
    Data.Builder()
        .putString(INPUT_STORAGE_GENERATION, token.storageGeneration)
        .putLong(INPUT_RETENTION_EPOCH, token.scheduleEpoch)
        .build()

internal fun Data.toAdoptionRetentionToken(): AdoptionRetentionWorkToken? {
    // Checking for blank here returns null instead of letting the token's init throw.
    val generation = getString(INPUT_STORAGE_GENERATION)?.takeIf(String::isNotBlank) ?: return null
    val epoch = getLong(INPUT_RETENTION_EPOCH, INVALID_EPOCH)
    if (epoch < 0L) {
        return null
    }
    return AdoptionRetentionWorkToken(storageGeneration = generation, scheduleEpoch = epoch)
}

private const val WORK_TAG = "adoption-v2-retention"
