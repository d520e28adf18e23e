/*
 * Converts an AdoptionDrainWorkSpec into a one-time WorkManager request and carries the token's
 * storage generation and schedule epoch as input data. It also parses that data back into a token,
 * or null when the data is unusable.
 */
@file:JvmName("AdoptionDrainWorkerKt")

package ai.prileno.keyboard.app.adoption

import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.Data
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import java.util.concurrent.TimeUnit

/**
 * Only the NotRequired network constraint is accepted. Any other value makes check throw
 * IllegalStateException before a request is built.
 */
internal fun AdoptionDrainWorkSpec.toWorkRequest(): OneTimeWorkRequest {
    check(networkConstraint == AdoptionDrainNetworkConstraint.NotRequired) {
        "unsupported adoption drain network constraint"
    }
    // Retries use exponential backoff starting at MIN_BACKOFF_MS, which is 10 seconds. Every
    // request gets WORK_TAG.
    return OneTimeWorkRequest.Builder(AdoptionDrainWorker::class.java)
        .setInputData(token.toWorkData())
        .setConstraints(
            Constraints.Builder()
                .setRequiredNetworkType(NetworkType.NOT_REQUIRED)
                .build(),
        )
        .setInitialDelay(initialDelayMs, TimeUnit.MILLISECONDS)
        .setBackoffCriteria(
            BackoffPolicy.EXPONENTIAL,
            MIN_BACKOFF_MS,
            TimeUnit.MILLISECONDS,
        )
        .addTag(WORK_TAG)
        .build()
}

private fun AdoptionDrainWorkToken.toWorkData(): Data =
    Data.Builder()
        .putString(INPUT_STORAGE_GENERATION, storageGeneration)
        .putLong(INPUT_SCHEDULE_EPOCH, scheduleEpoch)
        .build()

/**
 * Returns null for a missing or blank generation, and for a missing or negative epoch. A missing
 * key reads as INVALID_EPOCH, which is -1. AdoptionDrainWorker then finishes with
 * Result.success().
 */
internal fun Data.toAdoptionDrainToken(): AdoptionDrainWorkToken? {
    val generation = getString(INPUT_STORAGE_GENERATION)?.takeIf(String::isNotBlank) ?: return null
    val epoch = getLong(INPUT_SCHEDULE_EPOCH, INVALID_EPOCH)
    if (epoch < 0L) return null
    return AdoptionDrainWorkToken(generation, epoch)
}

private const val INPUT_STORAGE_GENERATION = "storage_generation"
private const val INPUT_SCHEDULE_EPOCH = "schedule_epoch"
private const val INVALID_EPOCH = -1L
private const val WORK_TAG = "adoption-v2-drain"
private const val MIN_BACKOFF_MS = 10_000L
