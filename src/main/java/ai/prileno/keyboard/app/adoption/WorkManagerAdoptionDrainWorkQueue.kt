/*
 * Sends every adoption drain request into one unique WorkManager chain, turning each spec into a
 * request with toWorkRequest. replaceAuthoritative uses REPLACE, which cancels any unfinished work
 * in the chain before the new request starts. appendAfterWorkerCompletion uses APPEND_OR_REPLACE,
 * which runs the new request after the existing work, or starts a fresh chain if that work failed
 * or was cancelled.
 */
package ai.prileno.keyboard.app.adoption

import android.content.Context
import androidx.work.ExistingWorkPolicy

class WorkManagerAdoptionDrainWorkQueue(
    private val backend: AdoptionDrainUniqueWorkBackend,
) : AdoptionDrainWorkQueue {
    /**
     * Passes applicationContext so the backend never holds a shorter-lived context.
     */
    constructor(context: Context) : this(
        WorkManagerAdoptionDrainUniqueWorkBackend(context.applicationContext),
    )

    override fun replaceAuthoritative(spec: AdoptionDrainWorkSpec) {
        backend.enqueueUniqueWork(
            uniqueWorkName = UNIQUE_WORK_NAME,
            policy = ExistingWorkPolicy.REPLACE,
            request = spec.toWorkRequest(),
        )
    }

    override fun appendAfterWorkerCompletion(spec: AdoptionDrainWorkSpec) {
        backend.enqueueUniqueWork(
            uniqueWorkName = UNIQUE_WORK_NAME,
            policy = ExistingWorkPolicy.APPEND_OR_REPLACE,
            request = spec.toWorkRequest(),
        )
    }

    companion object {
        /**
         * Both methods depend on this name; if it changes, work queued under the old name is
         * neither replaced nor appended to.
         */
        const val UNIQUE_WORK_NAME = "adoption-v2-durable-drain"
    }
}
