package ai.prileno.keyboard.app.adoption

// One operation queues behind the running worker, the other replaces any queued work.
interface AdoptionDrainWorkQueue {
    /**
     * Chains behind the currently running worker rather than replacing queued work.
     */
    fun appendAfterWorkerCompletion(spec: AdoptionDrainWorkSpec)
    fun replaceAuthoritative(spec: AdoptionDrainWorkSpec)
}
