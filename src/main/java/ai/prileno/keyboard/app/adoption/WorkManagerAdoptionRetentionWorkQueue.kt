/*
 * Keeps retention maintenance in one named WorkManager chain through the backend.
 * replaceAfterMutation cancels any unfinished work and starts over with the new request.
 * appendAfterWorkerCompletion queues the request behind the current work, or starts anew if that
 * work failed or was cancelled. cancelAuthoritative stops the whole chain.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.ExistingWorkPolicy

/** Schedules retention maintenance as a single unique WorkManager chain. */
class WorkManagerAdoptionRetentionWorkQueue(
    private val backend: AdoptionRetentionUniqueWorkBackend,
) : AdoptionRetentionWorkQueue {
    constructor(context: Context) : this(
        WorkManagerAdoptionRetentionUniqueWorkBackend(context.applicationContext),
    )

    override fun replaceAfterMutation(spec: AdoptionRetentionWorkSpec) {
        backend.enqueueUniqueWork(
            uniqueWorkName = UNIQUE_WORK_NAME,
            policy = ExistingWorkPolicy.REPLACE,
            request = spec.toWorkRequest(),
        )
    }

    override fun appendAfterWorkerCompletion(spec: AdoptionRetentionWorkSpec) {
        backend.enqueueUniqueWork(
            uniqueWorkName = UNIQUE_WORK_NAME,
            policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
            request = spec.toWorkRequest(),
        )
    }

    /**
     * This name is the only key, so every request enqueued by either method above is cancelled
     * with it.
     */
    override fun cancelAuthoritative() {
        backend.cancelUniqueWork(UNIQUE_WORK_NAME)
    }

    companion object {
        /**
         * The enqueue and cancel paths must use the same name to act on the same chain.
         */
        const val UNIQUE_WORK_NAME = "adoption-v2-retention-maintenance"
    }
}
